/*
 * Remote interface for Java RMI. Through it a client checks the connection, fetches metric bounds,
 * algorithms and data units, returns results with their timings, and reports errors, exceptions
 * and its workstation details. Every method throws RemoteException because any call can fail in
 * transit.
 */
package garmetix.communication;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import garmetix.ClientInfo;
import garmetix.exception.RequestServerNotHelpException;
import garmetix.idle.metrics.MetricBounds;
import garmetix.technology.WorkStation;

public interface ClientCommunication extends Remote {

	public boolean isConnected() throws RemoteException;

	public MetricBounds getMetricBounds() throws RemoteException;

	public Vector getDataUnit(int dataUnitType, String resourceName,
			Properties dataUnitProperties) throws RemoteException;

	/**
	 * Unlike the other getDataUnit overload, this one can also throw
	 * RequestServerNotHelpException, which callers must handle in addition to transport failures.
	 */
	public Vector getDataUnit(Long algorithmId, Float weight,
			ClientInfo clientInfo) throws RemoteException,
			RequestServerNotHelpException;

	public void sendResults(ClientInfo clientInfo, Long algorithmId,
			Long dataUnitId, Vector data, Vector times)
			throws RemoteException;

	public Vector getAlgorithm(String version, Long algorithmID)
	throws RemoteException;

	public Long getExtension(String algorithmID, Long IPClient, Long portClient)
	throws RemoteException;

	/**
	 * The client address comes first and the error text last, both as Strings, like
	 * reportException.
	 */
	public void sendAlgorithmError(String clientIP, Long unitID,
			Long executionID, String error) throws RemoteException;
	
	public void reportException(String ip, String exception)
			throws RemoteException;

	public int sendTechnologyInformation(WorkStation tech)
			throws RemoteException;

}
