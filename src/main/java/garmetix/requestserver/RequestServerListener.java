package garmetix.requestserver;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import garmetix.ClientUpdate;
import garmetix.communication.RequestServerCommunication;
import garmetix.da.IDAManager;
import garmetix.da.client.Client;
import garmetix.da.execution.Execution;
import garmetix.da.iprange.AddressRange;
import garmetix.da.iprange.IPRange;
import garmetix.da.requestserver.RequestServer;
import garmetix.exception.CurrentOperationException;
import garmetix.language.ResourcesUtil;
import garmetix.util.Compressor;

/**
 * Listen from other requests server calls
 * 
 */
public class RequestServerListener implements RequestServerCommunication {
	private IDAManager dam;
	private Scheduler scheduler;

	/**
	 * Listen from other requests server calls
	 * @param dam
	 * 		Data access manager to data processing
	 * @param scheduler
	 * 		Manage schedule execution in local machine
	 */
	public RequestServerListener(IDAManager dam, Scheduler scheduler) {
		this.dam = dam;
		this.scheduler = scheduler;
	}

	/**
	 * Return if the request server is connected.
	 * 
	 * @return always true
	 */
	@Override
	public boolean isConnected() throws RemoteException {
		// No state is checked, because a reply can only come from a server that received the call.
		return true;
	}

	/**
	 * Return the server value used for scheduling
	 * @return the scheduler's server value to scheduling
	 */
	@Override
	public float getServerValueToScheduling() throws RemoteException {
		return scheduler.getServerValueToScheduling();
	}

	/**
	 * Add new execution to schedule
	 * @param execution
	 * 		The execution to schedule
	 * @return success add execution
	 */
	@Override
	public boolean addExecution(Execution execution) throws RemoteException {
		return scheduler.addExecution(execution);
	}

	/**
	 * Add collaboration server who send help to process a execution
	 * @param server
	 * 		The server who send help to process execution
	 * @param execution
	 * 		The execution to process server help
	 * @return success add collaboration
	 */
	@Override
	public boolean addCollaboration(RequestServer server, Execution execution)
		throws RemoteException
	{
		return scheduler.addCollaboration(server, execution);
	}

	/**
	 * Stop a collaboration to process a execution
	 */
	@Override
	public void stopCollaboration() throws RemoteException {
		scheduler.stopCollaboration();
	}

	/**
	 * Set an execution to pause state
	 * @param executionID
	 * 		execution ID to set pause state
	 */
	@Override
	public void pauseExecution(long executionID) {
		scheduler.pauseExecution(executionID);
	}

	/**
	 * Resume an execution from pause state
	 * @param executionID
	 * 		Execution ID to resume from pause state
	 */
	@Override
	public void resumeExecution(long executionID) {
		scheduler.resumeExecution(executionID);
	}

	/**
	 * Stop an execution
	 * @param executionID
	 * 		execution ID to stop 
	 * @param returnResult
	 * 		Whether the result should be returned
	 * @return
	 * 		the value returned by the scheduler
	 */
	@Override
	public int stopExecution(long executionID, boolean returnResult) {
		return scheduler.stopExecution(executionID, returnResult);
	}

	/**
	 * Return a execution status in compress form
	 * @param executionID
	 * 		execution ID to get the status
	 * @param locale
	 * 		The language to get all use messages
	 * @return the execution status in compress form
	 */
	@Override
	public byte[] getExecutionStatus(long executionID, Locale locale) {
		// The status is compressed before it crosses the remote interface, so the caller must
		// decompress it with the matching Compressor method.
		return Compressor.compress(
			scheduler.getExecutionStatus(executionID, locale)
		);
	}

	/**
	 * Return a execution errors in compress form
	 * @param executionID
	 * 		Execution ID to get the errors
	 * @return the execution errors in compress form
	 */
	@Override
	public byte[] getExecutionErrors(long executionID) {
		return Compressor.compress(
			scheduler.getExecutionErrors(executionID)
		);
	}

	/**
	 * Return all execution information running
	 * in the request server
	 * @return return all information of running executions
	 */
	@Override
	public Object[] getExecutionsInformation() {
		return scheduler.getExecutionsInformation();
	}

	/**
	 * Add a new ip range rule
	 * @param locale
	 * 		The language to get all use messages
	 * @param ipRange
	 * 		The new IP range rule to add
	 */
	@Override
	public void addIPRange(Locale locale, IPRange ipRange)
		throws CurrentOperationException
	{
		dam.getIPRangeManager().addIPRange(locale, ipRange);
	}

	/**
	 * Remove ip range rules
	 * @param locale
	 * 		The language to get all use messages
	 * @param addressRanges
	 * 		The list of ip range rules to remove
	 */
	@Override
	public void removeIPRanges(Locale locale,
		Vector<AddressRange> addressRanges) throws CurrentOperationException
	{
		dam.getIPRangeManager().removeIPRanges(locale, addressRanges);
	}

	/**
	 * Set allow a ip range rule
	 * @param locale
	 * 		The language to get all use messages
	 * @param addressRange
	 * 		The ip range rule to allow client
	 * @param allow
	 * 		Allow/not allow clients in their ip range
	 */
	@Override
	public void setAllowIPRange(Locale locale, AddressRange addressRange,
		boolean allow) throws CurrentOperationException
	{
		dam.getIPRangeManager().setAllowIPRange(locale, addressRange, allow);
	}

	/**
	 * Return the ip range from given AddressRange.
	 * @param addressRange
	 * 		The ip range rule to get IP range
	 * @return
	 * 		return IP range for ip range rule
	 */
	@Override
	public IPRange getIPRange(AddressRange addressRange) {
		return dam.getIPRangeManager().getIPRangeByAddress(addressRange);
	}

	/**
	 * Return all ip range rules
	 * @return return all ip range rules
	 */
	@Override
	public Vector<IPRange> getAllIPRanges() {
		return dam.getIPRangeManager().getAllIPRanges();
	}

	/**
	 * Remove clients from request server
	 * @param locale
	 * 		The language to get all use messages
	 * @param clientsIP
	 * 		The clients IP to remove
	 */
	@Override
	public void removeClients(Locale locale, Vector<String> clientsIP)
		throws CurrentOperationException
	{
		dam.getClientManager().removeClients(locale, clientsIP);
	}

	/**
	 * Allow a client to framework
	 * @param locale
	 * 		The language to get all use messages
	 * @param clientIP
	 * 		The client IP to allowed
	 * @param allow
	 * 		Allow the selected client
	 */
	@Override
	public void setAllowClient(Locale locale, String clientIP, boolean allow)
		throws CurrentOperationException
	{
		dam.getClientManager().setAllowClient(locale, clientIP, allow);
	}

	/**
	 * Return a client information by giving IP
	 * @param ip
	 * 		Client IP to return information
	 * @return return information of client-IP
	 */
	@Override
	public Client getClient(String ip) {
		return dam.getClientManager().getClient(ip);
	}

	/**
	 * Return all clients registered in the framework
	 * @return all clients registered
	 */
	@Override
	public Vector<Client> getAllClients() {
		return dam.getClientManager().getAllClients();
	}

	/**
	 * Return all authorized clients
	 * @return return all authorized clients
	 */
	@Override
	public Vector<Client> getAuthorizedClients() {
		return dam.getClientManager().getAuthorizedClients();
	}

	/**
	 * Return all not authorized clients
	 * @return return all not authorized clients
	 */
	@Override
	public Vector<Client> getNotAuthorizedClients() {
		return dam.getClientManager().getNotAuthorizedClients();
	}

	/**
	 * Return all clients that send to request server
	 * last report in limit of time
	 * @param timeInMillis
	 * 		The period of time to check reports
	 * @return return all clients that send to request server
	 * 		last report in limit of time
	 */
	@Override
	public Vector<Client> getReportedClients(Long timeInMillis) {
		// The flag true selects clients whose last report falls within the limit. The sibling
		// method passes false for the rest.
		return dam.getClientManager().getClientsReportedOrNot(
			timeInMillis, true
		);
	}

	/**
	 * Return all clients that did not send to request server
	 * last report in limit of time
	 * @param timeInMillis
	 * 		The period of time to check reports
	 * @return return all clients that did not send to request server
	 * 		last report in limit of time
	 */
	@Override
	public Vector<Client> getNotReportedClients(Long timeInMillis) {
		return dam.getClientManager().getClientsReportedOrNot(
			timeInMillis, false
		);
	}

	/**
	 * Send clients updates to request server.
	 * An empty list removes all clients updates.
	 * @param updates
	 * 		The updates for clients
	 */
	@Override
	public void addClientsUpdate(Vector<ClientUpdate> updates)
		throws RemoteException
	{
		// An empty vector clears every pending update instead of doing nothing. A null vector
		// throws NullPointerException here.
		if(updates.isEmpty()){
			scheduler.getClientListener().removeClientsUpdates();
			
		}else{
			for(ClientUpdate update : updates){
				scheduler.getClientListener().addClientUpdate(update);
			}
		}
	}

	/**
	 * Return some interes request server statistics
	 * @param locale
	 * 		The language to get all use messages
	 * @return
	 * 		Return some interes request server statistics
	 * 		in compress form
	 */
	@Override
	public byte[] getRequestServerStats(Locale locale) {
		Vector<String> stats = new Vector<String>();

		stats.add(ResourcesUtil.getString(locale,
			"requestsserver_stat_pending",
			Long.toString(scheduler.getAmountPendingUnits())
		));
		stats.add(ResourcesUtil.getString(locale,
			"requestsserver_stat_expired",
			Long.toString(scheduler.getAmountExpiredUnits())
		));
		// Blank entries separate the groups of lines in the stats output.
		stats.add("");
		// The time is read once, so every client is measured against the same instant.
		long current = System.currentTimeMillis();
		int totalStartup = 0;
		int totalLongUpdatePeriod = 0;
		int linux = 0;
		int win = 0;
		int total = 0;
		for(Client client : dam.getClientManager().getAllClients()){
			// Hours are truncated by integer division below. A report 23.9 hours old gives 23 and
			// counts, while one 24.0 hours old gives 24 and does not.
			long timeReport = client.getLastReport().getTime();
			// An OS matching neither prefix counts only toward total, so linux plus win can be
			// less than total.
			if(client.getOS().startsWith("Windows")){
				win++;
			}
			if(client.getOS().startsWith("Linux")){
				linux++;
			}
			// This counts clients whose last report came after this server started.
			if(timeReport > Server.TIME_IN_MILLIS_STARTED){
				totalStartup++;
			}
			// reported within the last 24 hours
			if(((current - timeReport)/(1000*60*60)) < 24){
				totalLongUpdatePeriod++;
			}
			total++;
		}
		stats.add(ResourcesUtil.getString(locale,
			"requestsserver_stat_client_report",
			Integer.toString(total)
		));
		stats.add("    " + ResourcesUtil.getString(locale,
			"requestsserver_stat_client_linux",
			Integer.toString(linux)
		));
		stats.add("    " + ResourcesUtil.getString(locale,
			"requestsserver_stat_client_windo",
			Integer.toString(win)
		));
		stats.add(ResourcesUtil.getString(locale,
			"requestsserver_stat_client_report_star",
			Integer.toString(totalStartup)
		));
		stats.add(ResourcesUtil.getString(locale,
			"requestsserver_stat_client_report_last",
			new String[]{Long.toString(24),
				Integer.toString(totalLongUpdatePeriod)
			}
		));
		stats.add("");

		stats.add(ResourcesUtil.getString(locale,
			"requestsserver_stat_ave_rt",
			new String[]{Float.toString(scheduler.getAveRequestsTime()),
				Integer.toString(scheduler.getClientsBelowAVERequestsTime())
			}
		));
		stats.add(ResourcesUtil.getString(locale,
			"requestsserver_stat_timeout",
			Integer.toString(scheduler.getTimeout())
		));

		// Running executions and the collaboration line are mutually exclusive. The help line
		// appears only when no execution is running here.
		Enumeration<Long> ids = scheduler.getExecutionsID();
		if(ids.hasMoreElements()){
			stats.add("");
			// The loop body is safe to run once because the check above guarantees at least one
			// id, and the blank separator is added only in that case.
			do{
				stats.add(ResourcesUtil.getString(locale,
					"requestsserver_stat_exe_run",
					Long.toString(ids.nextElement())
				));
			}while(ids.hasMoreElements());

		}else{
			// A help line is added only when helping is allowed. Otherwise the output ends with
			// the timeout line.
			ServerToHelp help = scheduler.getServerToHelp();
			if(help.isAllowedToHelp()){
				stats.add("");
				stats.add(ResourcesUtil.getString(locale,
					"requestsserver_stat_help_run",
					new String[]{help.getServerIP(),
						Long.toString(help.getExecutionID())
					}
				));
			}
		}
		// The whole list of lines is compressed as one value for the remote caller.
		return Compressor.compress(stats);
	}
}
