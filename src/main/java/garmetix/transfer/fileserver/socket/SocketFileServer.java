/*
 * Serves files from the executions directory over plain sockets. run loops forever on accept and
 * starts one SocketCommunicator thread per connection, all inside one shared ThreadGroup.
 * stopDownloads walks that group and tells each communicator to end its downloads of one
 * execution. getFileServerProperties returns the local host address and port fixed at
 * construction.
 */
package garmetix.transfer.fileserver.socket;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.logging.Logger;

import garmetix.transfer.fileserver.FileServer;
import garmetix.transfer.properties.SocketProperties;
import garmetix.util.Util;

/**
 * Accepts the clients' connections on the transfer port and hands each to a SocketCommunicator,
 * which sends the requested file of the executions directory.
 */
public class SocketFileServer extends Thread implements FileServer {

	private ServerSocket serverSocket;
	private ThreadGroup communicators;
	private SocketProperties properties;
	private File EXECUTIONS_DIRECTORY;
	private Logger systemLog, errorLog;

	public SocketFileServer(int port, File executionsDirectory, Logger systemLog, Logger errorLog) throws IOException {
		super("socket file server");
		this.serverSocket = new ServerSocket(port);
		this.communicators = new ThreadGroup("socket communicators");
		this.properties = new SocketProperties(InetAddress.getLocalHost().getHostAddress(), port);
		this.EXECUTIONS_DIRECTORY = executionsDirectory;
		this.systemLog = systemLog;
		this.errorLog = errorLog;
		// As a daemon thread, the endless accept loop does not keep the JVM running once the other
		// threads end.
		setDaemon(true);
	}

	public void run() {
		while (true) {
			try {
				new SocketCommunicator(communicators, serverSocket.accept(), EXECUTIONS_DIRECTORY, systemLog, errorLog)
						.start();
			} catch (IOException e) {
				// A failed accept is only logged, and the loop goes on to wait for the next
				// connection.
				Util.printExceptionToLog(errorLog, e);
			}
		}
	}

	public SocketProperties getFileServerProperties() {
		return properties;
	}

	public void stopDownloads(long executionID) {
		// activeCount is only an estimate, so the extra slot leaves room for a thread started
		// between the two calls; enumerate drops any threads that do not fit.
		Thread[] threads = new Thread[communicators.activeCount() + 1];
		int count = communicators.enumerate(threads);
		for (int i = 0; i < count; i++)
			((SocketCommunicator) threads[i]).killDownload(executionID);
	}
}
