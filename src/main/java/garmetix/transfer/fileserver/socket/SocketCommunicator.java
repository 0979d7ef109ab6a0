package garmetix.transfer.fileserver.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import garmetix.util.Util;

/**
 * Class to handle file transfer operations over sockets for clients
 */
public class SocketCommunicator extends Thread {
	// Private Members
	private long executionID;
	/**
	 * Set by killDownload from another thread and checked between chunks in downloadFile; volatile so
	 * the copy loop sees it.
	 */
	private volatile boolean killed;
	private String clientAddress;
	private Logger systemLog, errorLog;
	private File EXECUTIONS_DIRECTORY;
	private Socket socket;
    
    /**
    * Constructor for Socket Communicator objects
    *
    */
    public SocketCommunicator (ThreadGroup group, Socket socket, File executionsDirectory, Logger sysLog, Logger errLog) {
    	// Pass in a name for the thread
    	super(group, "" + Math.random());
    	
    	// Set the fields originally passed in
    	this.socket = socket; // socket for communication
    	EXECUTIONS_DIRECTORY = executionsDirectory;
    	systemLog = sysLog;
    	errorLog = errLog;
    	
    	// Set remaining fields
    	clientAddress = socket.getInetAddress().getHostAddress();
    	systemLog.info("Initialised Socket Communicator Thread successful: " + clientAddress);
    	executionID = -1;
    	killed = false;
    }
    
    /**
    * Method to handle the running of this thread
    *
    */
    public void run() {
    	// important fields 
    	DataInputStream dis;
    	
    	// log the thread running
    	systemLog.info(clientAddress + " In run method for socketCommunicator");
    	
    	// check if the socket is still open
    	if (socket.isConnected()) {
	    	// Both directions are gzip-wrapped, so the client must compress its header and
	    	// decompress the file.
	    	try {
	    		// establish a connection between this socket and the client
	    		dis = new DataInputStream(new BufferedInputStream(new GZIPInputStream(socket.getInputStream())));
	    		
	    		// read the info from the client
	    		String info = dis.readUTF();
	    		// The header is "type:id:fileName". A missing token throws NoSuchElementException,
	    		// which the catch below handles by closing the socket.
	    		StringTokenizer st = new StringTokenizer(info, ":");
	    		String connectionType = st.nextToken();
	    		String ID = st.nextToken();
	    		String fileName = st.nextToken();
	    		
	    		// try to set this communicator's id
	    		try { executionID = Long.parseLong(ID); } catch (NumberFormatException e) { executionID = -1; }
	    		
	    		// Any other connection type is read and then ignored, and the socket closed.
	    		if (connectionType.equals("c")) {
	    			// With ID "42" and fileName "out.zip" this resolves to
	    			// executions/42/42/42/out.zip.
	    			File requested = new File(EXECUTIONS_DIRECTORY,
                    					  ID + File.separator +
	    								  ID + File.separator +
	    								  ID + File.separator + fileName);
	    			// only serve files inside the executions directory
	    			if (requested.getCanonicalPath().startsWith(EXECUTIONS_DIRECTORY.getCanonicalPath() + File.separator)) {
	    				// run this function to download a zip file to the client
	    				downloadFile(requested);
	    			} else {
	    				// Paths that resolve outside the executions directory are also logged here
	    				// as not found.
	    				systemLog.warning(clientAddress + " File being sought not found. ID: " + requested.getName());
	    				closeSocket();
	    			}
	    		}
	    		else
	    			closeSocket();

	       		
	    		st = null;
	    		dis = null;
	    		connectionType = null;
	    		ID = null;
	    		fileName = null;
	    		info = null;
	    		
	    	} catch (Exception e) {
	    		errorLog.severe("Could not set up DataInputStream: " + e);
	    		// something errored - kill off this download
	    		closeSocket();
	    	} finally {
	    		dis = null;
	    	}
    	}
    	
    	// executionID is kept, so killDownload still matches after run ends.
    	socket = null;
    	clientAddress = null;
    }
    
    /**
     * An ID of -1 marks an unparsable ID and never matches a kill request.
     */
    public synchronized void killDownload(long executionID) {
    	if ((this.executionID != -1) && (this.executionID == executionID))
    		killed = true;
    }
    
    private void closeSocket() {
    	// log thread death
    	systemLog.info(clientAddress + " Closing socket");
    	
    	try {
    		// The socket is only closed if it is connected and not already closed; the field is
    		// cleared either way.
    		if (socket.isConnected() && !socket.isClosed())
				// close the socket
				socket.close();
			
			// nullify the socket
			socket = null;
    	} catch (IOException e) {
			Util.printExceptionToLog(errorLog, e);
		}
    }
    
    private void downloadFile(File file) {
    	// log that a file was received
    	systemLog.info(clientAddress + " Received Connection - File Download: " + file.getName());
    	
    	// Check the file found exists and is actually a file
    	if (file.exists() && file.isFile()) {
    		// Buffer size is the smaller of the send buffer and the file: a 65536-byte send buffer
    		// and a 1000-byte file give 1000 bytes.
    		BufferedInputStream bis = null;
    		try {
	    		// setup variables and get sending buffer size
	    		int size = socket.getSendBufferSize();
	    		bis = new BufferedInputStream(new FileInputStream(file));
	    		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(socket.getOutputStream())));
	    		
	    		// buffer this file
	    		byte[] buffer = null;
	    		
	    		// use the send buffer size unless the file is smaller
	    		if (size < file.length())
	    			buffer = new byte[size];
	    		else
	    			buffer = new byte[(int)file.length()];
	    		
	    		// try to read in as much of the buffer as possible
	    		int bytesRead = 1;
		    	// The loop ends on kill, or when read returns 0 or -1. An empty file gets a
		    	// zero-length buffer, so only the gzip framing is sent. After a kill the stream is
		    	// still flushed and closed, so the client receives a complete gzip stream of
		    	// truncated data.
		    	while (!killed && ((bytesRead = bis.read(buffer)) > 0)) 
					dos.write(buffer, 0, bytesRead);
		 
		    	// send out the file
		    	dos.flush();
		    	// Closing this stream also closes the socket.
		    	dos.close();
		    	bis.close();
    		} catch (Exception e) {
    			// After any failure the file and the socket are closed and nothing more is sent.
    			Util.printExceptionToLog(errorLog, e);
    			try { if (bis != null) bis.close(); } catch (IOException ioe) { Util.printExceptionToLog(errorLog, ioe); }
    			
        		// something errored - kill off this download
        		closeSocket();
    		}
    	} else {
    		// file requested not found
    		systemLog.warning(clientAddress + " File being sought not found. ID: " + file.getName());
    		
    		// close the socket
    		closeSocket();
    	}
    }
}
