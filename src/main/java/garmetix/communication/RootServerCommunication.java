package garmetix.communication;

import java.rmi.Remote;
import java.rmi.RemoteException;

import garmetix.da.execution.ExecutionInformation;
import garmetix.transfer.properties.SocketProperties;

/**
 * The root server's calls that a request server makes.
 */
public interface RootServerCommunication extends Remote {

	/**
	 * Announces the request server with the bean XML of its two interfaces; the answer is the
	 * root server's file server settings.
	 */
	public SocketProperties notifyRequestServer(String ip, String clientConnection, String serverConnection)
			throws RemoteException;

	public boolean notifyEndedExecution(String ip, long executionID, Character mode) throws RemoteException;

	public boolean notifyEndedExecution(String ip, long executionID, ExecutionInformation information)
			throws RemoteException;

	public void notifyNotAttendsExecution(String ip, long executionID) throws RemoteException;
}
