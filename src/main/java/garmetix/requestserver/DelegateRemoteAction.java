/*
 * One call to make on a ClientCommunication endpoint, returning its result or passing on remote
 * and not-helping errors.
 */
package garmetix.requestserver;

import java.rmi.RemoteException;

import garmetix.communication.ClientCommunication;
import garmetix.exception.RequestServerNotHelpException;

public interface DelegateRemoteAction {
	
	public Object action(ClientCommunication clientCommunication) 
		throws RemoteException, RequestServerNotHelpException;

}
