/*
 * Tracks the one execution this request server is helping on another server. setServerToHelp
 * records the execution and server and starts the given ProblemHelp; allowHelpToServer then marks
 * help as permitted. resetHelp stops that execution's downloads, wakes or stops the ProblemHelp,
 * deletes its execution directory and clears every field.
 */
package garmetix.requestserver;

import garmetix.transfer.fileserver.FileServer;
import garmetix.util.Util;

public class ServerToHelp {

	private long executionID;
	private boolean allowedToHelp;
	
	private String serverIP;
	
	private ProblemHelp problemHelp;
	
	private FileServer fileServer;
	
	public ServerToHelp(FileServer fileServer){
		this.fileServer = fileServer;
	}
	
	public synchronized void setServerToHelp(long executionID, String serverIP, ProblemHelp problemHelp){		
		this.serverIP=serverIP;
		this.executionID=executionID;
		this.problemHelp=problemHelp;
		this.problemHelp.start();
	}
	
	public synchronized void allowHelpToServer(){
		allowedToHelp=true;
	}
	
	public synchronized void resetHelp(){
		// Before any setServerToHelp, or after a reset, this passes executionID 0.
		fileServer.stopDownloads(executionID);
		if(problemHelp!=null){
			// wake problemHelp if it is waiting, otherwise stop it
			synchronized (problemHelp) {
				if(problemHelp.isWait()){
					problemHelp.notify();
				}else{
					problemHelp.stop();
				}							
			}			
			Util.deleteDirectory(problemHelp.getEXECUTION_DIRECTORY());
		}
		// After clearing, the getters report 0, false and null until the next setServerToHelp.
		executionID=0;
		allowedToHelp=false;
		serverIP=null;
		problemHelp=null;
	}
	
	/**
	 * @return the executionID
	 */
	public long getExecutionID() {
		return executionID;
	}
	
	/**
	 * @return the allowedToHelp
	 */
	public boolean isAllowedToHelp() {
		return allowedToHelp;
	}
	
	/**
	 * @return the serverIP
	 */
	public String getServerIP() {
		return serverIP;
	}
}
