/*
 * Lists what the root server and its administration can ask of a request server: whether it is
 * connected and its scheduling value; running, pausing, resuming and stopping executions;
 * collaborating with another request server; managing the IP ranges and the clients allowed to
 * take work; pushing client versions; and reading statistics. Only some of its methods declare
 * RemoteException, and the administrative ones throw CurrentOperationException instead.
 */
package garmetix.communication;

import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Vector;

import garmetix.ClientUpdate;
import garmetix.da.client.Client;
import garmetix.da.execution.Execution;
import garmetix.da.iprange.AddressRange;
import garmetix.da.iprange.IPRange;
import garmetix.da.requestserver.RequestServer;
import garmetix.exception.CurrentOperationException;

/**
 * The calls the root server and its administration make on a request server.
 */
public interface RequestServerCommunication {

	public boolean isConnected() throws RemoteException;

	public float getServerValueToScheduling() throws RemoteException;

	public boolean addExecution(Execution execution) throws RemoteException;

	/**
	 * The other server comes as its IP and the bean XML its clients connect with, paired with the
	 * execution.
	 */
	public boolean addCollaboration(RequestServer server, Execution execution) throws RemoteException;

	public void stopCollaboration() throws RemoteException;

	public void pauseExecution(long executionID);

	public void resumeExecution(long executionID);

	/**
	 * Keyed by the execution's id, as are the pause, resume, status and error calls.
	 */
	public int stopExecution(long executionID, boolean returnResult);

	/**
	 * Status and errors come back as raw bytes rather than text, and only the status takes a
	 * Locale.
	 */
	public byte[] getExecutionStatus(long executionID, Locale locale);

	public byte[] getExecutionErrors(long executionID);

	public Object[] getExecutionsInformation();

	public void addIPRange(Locale locale, IPRange ipRange) throws CurrentOperationException;

	public void removeIPRanges(Locale locale, Vector<AddressRange> addressRanges) throws CurrentOperationException;

	public void setAllowIPRange(Locale locale, AddressRange addressRange, boolean allow)
			throws CurrentOperationException;

	public IPRange getIPRange(AddressRange addressRange);

	public Vector<IPRange> getAllIPRanges();

	public void removeClients(Locale locale, Vector<String> clientsIP) throws CurrentOperationException;

	public void setAllowClient(Locale locale, String clientIP, boolean allow) throws CurrentOperationException;

	/**
	 * Clients are keyed by their IP string.
	 */
	public Client getClient(String ip);

	public Vector<Client> getAllClients();

	public Vector<Client> getAuthorizedClients();

	public Vector<Client> getNotAuthorizedClients();

	public Vector<Client> getReportedClients(Long timeInMillis);

	public Vector<Client> getNotReportedClients(Long timeInMillis);

	/**
	 * Each update pairs an address range with the client version that its clients must run.
	 */
	public void addClientsUpdate(Vector<ClientUpdate> updates) throws RemoteException;

	public byte[] getRequestServerStats(Locale locale);
}
