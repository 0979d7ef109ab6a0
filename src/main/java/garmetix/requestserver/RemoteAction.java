package garmetix.requestserver;

import java.util.Hashtable;
import java.util.logging.Logger;

import garmetix.communication.ClientCommunication;
import garmetix.exception.RequestServerNotHelpException;
import garmetix.util.Util;

/**
 * Runs actions on Slave machines. The request
 * server executes RemoteAction to perform an
 * action on a Slave machine.
 * 
 */
public class RemoteAction {
	private Logger errorLog;
	private ServerToHelp serverToHelp;
	private Hashtable<String, ClientCommunication> serversToHelpCommunication;

	public RemoteAction(Logger errorLog, ServerToHelp serverToHelp,
		Hashtable<String, ClientCommunication> serversToHelpCommunication)
	{
		this.errorLog = errorLog;
		this.serverToHelp = serverToHelp;
		this.serversToHelpCommunication = serversToHelpCommunication;
	}

	/**
	 * Runs action in a Slave machine. request server do this by executing a
	 * delegate that call a method in the Slave machine and catch any
	 * error.<br />
	 * <br />
	 * On failure the help state for that server is reset, its communication
	 * is dropped and null is returned. A RequestServerNotHelpException is not
	 * logged.
	 * @param requestsServerIP
	 * 		The Slave IP to do remote action
	 * @param communication
	 * 		Communication with Slave to do remote action
	 * @param delegate
	 * 		Delegate to do remote action work
	 * @return
	 * 		return the object that contain the result of action, or null
	 */
	public synchronized Object executeRemoteAction(String requestsServerIP,
		ClientCommunication communication, DelegateRemoteAction delegate)
	{
		Object result = null;

		// A null communication skips the delegate entirely and returns null, and no help state is
		// reset or connection dropped.
		if(communication != null){
			try{
				result = delegate.action(communication);
			}catch(Exception e){
				// The help state is reset only when the failing server is the one currently being
				// helped. A failure on any other server leaves it untouched.
				if(requestsServerIP.equals(serverToHelp.getServerIP())){
					serverToHelp.resetHelp();
				}
				// The method lock guards only this object. Locking the shared table itself
				// coordinates with other code that locks the same table.
				synchronized(serversToHelpCommunication){
					serversToHelpCommunication.remove(requestsServerIP);
				}
				// This exception still resets help and drops the connection. It only skips the log
				// entry.
				if(!(e instanceof RequestServerNotHelpException)){
					Util.printExceptionToLog(errorLog, e);
				}
			}
		}
		return result;
	}
}
