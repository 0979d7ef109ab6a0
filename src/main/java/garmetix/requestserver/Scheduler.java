/*
 * Runs a maximum-priority thread that hands work units to clients from this server's problem
 * executions or, when none has work, from a remote request server it is helping. Follow-up calls
 * (results, algorithm, extensions, errors) are routed the same way. Local executions sit in a
 * table keyed by id, and a SchedulingExecution orders which ones are tried first. Clients served
 * by a helped server are recorded by IP in clientsHelp, so their later calls go through a cached
 * ClientCommunication built from a per-server Spring XML file. The thread loop times out clients,
 * keeps the root server connection alive and pushes it to every execution, then waits up to
 * schedulerTimeout; removing the last execution or resetting the root connection wakes it early.
 * setSchedulingExecution must run before requests arrive, and setClientListener before the thread
 * starts, because run calls the listener on every pass.
 */
package garmetix.requestserver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Logger;

import org.springframework.context.support.FileSystemXmlApplicationContext;

import garmetix.ClientInfo;
import garmetix.communication.ClientCommunication;
import garmetix.communication.RootServerCommunication;
import garmetix.da.IDAManager;
import garmetix.da.client.Client;
import garmetix.da.execution.Execution;
import garmetix.da.requestserver.RequestServer;
import garmetix.da.requestserver.RequestServerState;
import garmetix.exception.RequestServerNotHelpException;
import garmetix.requestserver.scheduling.SchedulingExecution;
import garmetix.transfer.client.ClientFileServer;
import garmetix.transfer.fileserver.FileServer;
import garmetix.transfer.properties.SocketProperties;
import garmetix.util.Util;

/**
 * The scheduler of the problem executions of this request server.
 */

public class Scheduler extends Thread {

	private static final long serialVersionUID = 1940796512932243675L;

	/**
	 * EWMA is an algorithm for computing an exponentially weighted moving average.
	 * We need in order to compute the average time between client requests. 
	 */
	private final float EWMA_AVE_REQUESTS_TIME;

	/**
	 * Upper bound on local executions: addExecution refuses new ones once the table holds this
	 * many, and getServerValueToScheduling then reports 0.
	 */
	private int maxExecutions;

	/**
	 * Passed unchanged, together with optimalTolerance, to every ProblemExecution this class
	 * creates.
	 */
	private int optimalUnitTime;

	private float optimalTolerance;

	/**
	 * Milliseconds: the wait period of goAsleep and the timeout given to each execution;
	 * getTimeout reports it in whole minutes.
	 */
	private long schedulerTimeout;

	/**
	 * System-wide EWMA, in milliseconds, of the gap between consecutive requests from the same
	 * client; 0 means no gap has been measured yet.
	 */
	private float aveRequestsTime;

	private ServerToHelp serverToHelp;

	private RemoteAction remoteAction;

	/**
	 * Client IP to the time of its last work request, read and replaced by
	 * isClientAveBelowSystemAve.
	 */
	private Hashtable<String, Long> lastReported;

	/**
	 * Client IP to the IP of the helped request server whose unit that client last received; a
	 * present entry makes later calls for that client go to the remote server.
	 */
	private Hashtable<String, String> clientsHelp;

	private Hashtable<Long, ProblemExecution> executions;

	/**
	 * Per-server communication cache, shared with RemoteAction and filled lazily by
	 * getRequestServerCommunication under this map's own monitor.
	 */
	private Hashtable<String, ClientCommunication> serversToHelpCommunication;

	private FileServer filesServer;

	private ClientFileServer clientFileServer;

	private IDAManager dam;

	private ClientListener clientListener;

	/**
	 * Null means disconnected; the run loop reconnects and then hands the connection to every
	 * execution.
	 */
	private RootServerCommunication rootServer;
	
	private SchedulingExecution schedulingExecution;

	private Logger errorLog;

	private Logger systemLog;

	private Logger timingLog;

	/**
	 * Holds one subdirectory per execution, named by its decimal id, which setSchedulingExecution
	 * reads back.
	 */
	private File EXECUTIONS_DIRECTORY;

	/**
	 * Holds one <serverIP>.xml Spring context per helped server, written by addCollaboration.
	 */
	private File COMMUNICATIONS_SR_DIRECTORY;
	
	public Scheduler(
			int maxExecutions_, 
			float ewma_alpha, 
			int optimal, 
			long timeout, 
			float tolerance, 
			IDAManager dam_,
			Logger systemLog_,
			Logger errorLog_,
			Logger timingLog_,
			File executionsDirectory, 
			File communicationsRequestsServerDirectory,
			FileServer fileServer_,
			ClientFileServer clientFileServer_)
	{ 
		maxExecutions = maxExecutions_;
		// Weight of the newest sample in the EWMA; the old average keeps 1 minus this.
		EWMA_AVE_REQUESTS_TIME = ewma_alpha;
		dam = dam_;
		optimalUnitTime = optimal;
		optimalTolerance = tolerance;
		errorLog = errorLog_;
		systemLog = systemLog_;
		timingLog = timingLog_;
		filesServer = fileServer_;
		clientFileServer = clientFileServer_;
		lastReported = new Hashtable<String, Long>();
		clientsHelp = new Hashtable<String, String>();
		executions = new Hashtable<Long, ProblemExecution>();
		serversToHelpCommunication = new Hashtable<String, ClientCommunication>();
		serverToHelp = new ServerToHelp(filesServer);
		remoteAction = new RemoteAction(
				errorLog, 
				serverToHelp, 
				serversToHelpCommunication);
		EXECUTIONS_DIRECTORY = executionsDirectory;
		COMMUNICATIONS_SR_DIRECTORY = communicationsRequestsServerDirectory;
		schedulerTimeout = timeout;
		// Maximum priority keeps the maintenance loop from being starved by execution threads.
		setPriority(Thread.MAX_PRIORITY);
	}
	
	/**
	 * Rebuilds the execution table from disk: every entry in the executions directory must be
	 * named by a decimal id, otherwise Long.parseLong throws. Restored executions are not started
	 * here; updateSocketProperties starts them once the root server answers.
	 */
	public void setSchedulingExecution(SchedulingExecution schedulingExecution){
		this.schedulingExecution = schedulingExecution;
		for (File executionDir: EXECUTIONS_DIRECTORY.listFiles()){
			Long executionID = Long.parseLong(executionDir.getName());
			executions.put(executionID, new ProblemExecution(
					schedulerTimeout, 
					executionID, 
					optimalUnitTime, 
					optimalTolerance, 
					this, 
					filesServer, 
					systemLog,
					errorLog,
					timingLog,
					executionDir));
		}
	}

	public ServerToHelp getServerToHelp() {
		return serverToHelp;
	}

	/**
	 * Returns a live enumeration over the table's keys, so executions added or removed later can
	 * show up in it.
	 */
	public Enumeration<Long> getExecutionsID() {
		return executions.keys();
	}

	/**
	 * Dropping the connection and notifying wakes the run loop early, and
	 * resetRootServerConnection then reconnects at once.
	 */
	public synchronized void setResetRootServerConnection() {
		if (rootServer != null) {
			rootServer = null;
			notify();
		}
	}
	
	/**
	 * Only registers the id and priority with the scheduling policy; the execution table itself is
	 * filled by addExecution or setSchedulingExecution.
	 */
	public void addProblemExecution(ProblemExecution probExecution){
		schedulingExecution.addExecution(probExecution.getExecutionID(), 
				probExecution.getExecutionPriority());
	}
	
	/**
	 * Notifies only when the last execution leaves, waking the thread early.
	 */
	public synchronized void removeProblemExecution(long executionID){
		executions.remove(executionID);
		schedulingExecution.removeExecution(executionID);
		if (executions.isEmpty()) {
			notify();
		}
	}

	/**
	 * Each pass requests garbage collection, expires clients, makes sure the root server is
	 * connected (this can block until it answers), then waits.
	 */
	public void run() {
		while (true) {
			System.gc();
			clientListener.serverTimeout();
			resetRootServerConnection();
			goAsleep();
		}
	}

	/**
	 * Decides whether the client may get work and finds a unit; the returned vector carries the
	 * file server properties at index 0, followed by the unit. Null means refused or no work.
	 */
	@SuppressWarnings("unchecked")
	public Vector generateDataUnit (int clientVersion, String clientID, final ClientInfo info) {
		final Client client;
		synchronized (dam) {
			client = dam.getClientManager().addOrUpdateClient(
					clientVersion, 
					clientID, 
					info);
			// A null from the client manager ends the request with no work.
			if (client == null) {
				return null;
			}
			// The client counts as local again unless this call gives it a remote unit.
			clientsHelp.remove(client.getIP());
			if (!client.isAllow()) {
				systemLog.info("The client " + client.getIP() + " is not allowed");
				return null;
			}
			// Throttle on whole minutes: a client averaging 150000 ms rounds to 3, a system
			// average of 130000 ms rounds to 2, and since 3 > 2 the client is refused. The call
			// also updates the system average.
			if (!isClientAveBelowSystemAve(
					client.getAverageRequestsTime(EWMA_AVE_REQUESTS_TIME), 
					client.getIP())) {
				systemLog.info("The average requests time of the client " + 
						client.getIP() + " is greater than of the system " + 
						client.getAverageRequestsTime(EWMA_AVE_REQUESTS_TIME) + 
						" > " + aveRequestsTime);
				return null;
			}			
		}
		// Executions are tried in policy order and the first unit found wins; ids no longer in the
		// table are skipped.
		for (Long executionID : schedulingExecution.nextExecutionsAttends()){
			ProblemExecution probExecution = executions.get(executionID);
			if (probExecution != null) {
				Vector unit = null;
				if ((unit = probExecution.getDataUnit(false, info)) != null) {
					systemLog.info("Generated new work unit from the execution " + 
							executionID + " to the client " + info.getIP());
					unit.add(0, filesServer.getFileServerProperties());
					return unit;
				}
			}
		}
		// With no local unit, the helped server is asked, and the client's average goes along so
		// the remote side applies the same minute comparison.
		if (serverToHelp.isAllowedToHelp()) {
			String requestsServerIP = serverToHelp.getServerIP();		
			Vector unit = (Vector) remoteAction.executeRemoteAction(requestsServerIP, 
					getRequestServerCommunication(requestsServerIP), 
					new DelegateRemoteAction() {
						public Object action(ClientCommunication communication) 
								throws RemoteException, RequestServerNotHelpException {
							return communication.getDataUnit(
									serverToHelp.getExecutionID(), 
									client.getAverageRequestsTime(EWMA_AVE_REQUESTS_TIME), 
									info);
						}
					});
			if (unit != null && !unit.isEmpty()) {
				// Recording the helped server routes this client's results, algorithm, extension
				// and error calls there.
				clientsHelp.put(info.getIP(), requestsServerIP);
				systemLog.info("Generated new work unit from the requests server " + 
						requestsServerIP + " to the client " + info.getIP());
				unit.add(0, filesServer.getFileServerProperties());
				return unit;
			}
		}
		systemLog.info("No matching k currently in system to the client " + info.getIP());
		return null;
	}

	/**
	 * Serves a unit for a client coming from another server, without touching aveRequestsTime or
	 * adding file server properties. An unknown id throws RequestServerNotHelpException; a slower
	 * client or no pending unit gives null.
	 */
	public Vector generateDataUnit(
			Long executionID,
			Float clientAveRequestsTime,
			ClientInfo clientInfo) throws RequestServerNotHelpException {
		ProblemExecution probExecution = executions.get(executionID);
		if (probExecution != null) {
			// Example: a client at 200000 ms rounds to 3 minutes, this server at 100000 ms rounds
			// to 2, so the client gets no unit.
			if (Math.round(clientAveRequestsTime / 60000f) <= Math.round(aveRequestsTime / 60000f)) {
				Vector unit = null;
				if ((unit = probExecution.getDataUnit(true, clientInfo)) != null) {
					systemLog.info("Generated new work unit from the execution " + 
							executionID + " to the client remote " + clientInfo.getIP());
					return unit;
				}
			}
			systemLog.info("No matching k currently in system to client remote " + clientInfo.getIP());
			return null;
		}
		throw new RequestServerNotHelpException();	
	}


	/**
	 * For a local client, element 0 of results is a Long[] of timing data, of which index 1
	 * updates the scheduling policy, and element 1 is the byte[] payload. Results of helped
	 * clients are forwarded unchanged.
	 */
	public void handleResults(
			final ClientInfo clientInfo,
			final Long unitID, 
			final Long executionID, 
			final Vector results,
			Vector dynamicInformation) {
		systemLog.info("Handling results for problem execution " + 
				executionID + ". Unit " + unitID);
		String requestsServerIP = clientsHelp.get(clientInfo.getIP());
		ProblemExecution probExecution = executions.get(executionID);		
		if (requestsServerIP == null) { 
			// Results for an unknown, finishing or mismatched execution are dropped without a log.
			if (canAttendsByExecution(executionID, probExecution)) {
				systemLog.info("Found execution " + executionID + " for results of the unit " + unitID);
				//Process timing log
				Long[] timingInfo = (Long[]) results.elementAt(0);
				//Update execution metadata
				schedulingExecution.update(executionID, timingInfo[1]);
				//invoke receiveResults of problemExecution				
				probExecution.receiveResults(
						clientInfo,
						unitID,
						(byte[]) results.elementAt(1),
						timingInfo,
						dynamicInformation);
			}
		} 
		else { 
			// Looked up once to test that the helped server is reachable and again to pass the
			// communication to RemoteAction.
			if (getRequestServerCommunication(requestsServerIP) != null) {		 			
				remoteAction.executeRemoteAction(
						requestsServerIP, 
						getRequestServerCommunication(requestsServerIP), 
						new DelegateRemoteAction() {
							public Object action(ClientCommunication communication) 
									throws RemoteException {
								communication.sendResults(
										clientInfo, 
										unitID, 
										executionID, 
										results,
										dynamicInformation);
								systemLog.info("Send results of the unit " + unitID + " of the execution " + 
										executionID + " to requests server " + requestsServerIP);
								return null;
							}
						});
			}
			else{
				errorLog.warning("The execution " + executionID + " does not exist in the system");
			}
		}
	}


	/**
	 * Same routing as handleResults: the algorithm of a local attendable execution, the remote
	 * server's answer for a helped client, or null.
	 */
	@SuppressWarnings("unchecked")
	public Vector getAlgorithm(String clientIP, Long executionID) {
		String requestsServerIP = clientsHelp.get(clientIP);
		ProblemExecution probExecution = executions.get(executionID);
		if (requestsServerIP == null) { 
			if (canAttendsByExecution(executionID, probExecution)) {
				return probExecution.getAlgorithm();
			}
			return null;
		}
		else { // the client works for the request server this machine helps
			return (Vector) remoteAction.executeRemoteAction(
					requestsServerIP, 
					getRequestServerCommunication(requestsServerIP), 
					new DelegateRemoteAction() {				
						public Object action(ClientCommunication communication) 
						throws RemoteException {
							return communication.getAlgorithm(clientIP, executionID);
						}				
					});
		}
	}


	/**
	 * Starts from 0, so an unknown or finishing execution, or a null remote answer, yields 0.
	 */
	public Long getExtension(final String clientIP, final Long unitID, final Long executionID) {		
		Long extension = 0L;
		String requestsServerIP = clientsHelp.get(clientIP);
		ProblemExecution probExecution = executions.get(executionID);
		if (requestsServerIP == null) { 
			if (canAttendsByExecution(executionID, probExecution)) {
				extension = probExecution.getExtension(clientIP, unitID);
			}
		}
		else { 
			if (getRequestServerCommunication(requestsServerIP) != null) {
				extension = (Long) remoteAction.executeRemoteAction(
						requestsServerIP,
						getRequestServerCommunication(requestsServerIP),
						new DelegateRemoteAction() {							
							public Object action(ClientCommunication communication) 
							throws RemoteException {								
								return communication.getExtension(clientIP, unitID, executionID);
							}							
						});
			}
		}

		return (extension != null) ? extension : 0L;
	}


	/**
	 * Sent locally only to an attendable execution; for a helped client only when its server's
	 * communication can be built.
	 */
	public void sendAlgorithmError(final String clientIP, final Long unitID,
			final Long executionID, final String error) {
		String requestsServerIP = clientsHelp.get(clientIP);
		ProblemExecution probExecution = executions.get(executionID);
		if (requestsServerIP == null) { 
			if (canAttendsByExecution(executionID, probExecution)) {
				probExecution.sendAlgorithmError(clientIP, unitID, error);
			}
		}				
		else{
			if (getRequestServerCommunication(requestsServerIP) != null) {
				remoteAction.executeRemoteAction(
						requestsServerIP,
						getRequestServerCommunication(requestsServerIP),
						new DelegateRemoteAction() {										
							public Object action(ClientCommunication communication) 
							throws RemoteException {
								communication.sendAlgorithmError(clientIP, unitID, executionID, error);
								return null;
							}							
						});
			}
		}		
	}


	public ClientListener getClientListener() {
		return clientListener;
	}

	public void setClientListener(ClientListener clientListener) {
		this.clientListener = clientListener;
	}

	/**
	 * Minutes rounded to two decimals: 90000 ms gives 1.5.
	 */
	public float getAveRequestsTime() {
		return Math.round((aveRequestsTime / 60000f) * 100F) / 100F;
	}

	/**
	 * Whole minutes, truncated: 150000 ms gives 2.
	 */
	public int getTimeout() {
		return (int) (schedulerTimeout / 60000L);
	}

	/**
	 * Counts allowed clients whose average, rounded to minutes, does not exceed the system's,
	 * among those the client manager returns for a window of aveRequestsTime.
	 */
	public int getClientsBelowAVERequestsTime() {
		int totalClientBelowAve = 0;
		for (Client client : dam.getClientManager()
				.getClientsReportedOrNot((long) aveRequestsTime, true)) {
			if (client.isAllow()
					&& (Math.round(client.getAverageRequestsTime(
							EWMA_AVE_REQUESTS_TIME) / 60000f) <= 
								Math.round(aveRequestsTime / 60000f))) {
				totalClientBelowAve++;
			}
		}
		return totalClientBelowAve;
	}

	/**
	 * 0 when full or when no client qualifies; otherwise the workload (2 per execution, 1 when
	 * only helping, 0 when idle) plus 1 over the qualifying clients. Example: 2 executions and 4
	 * clients give 4.25.
	 */
	public float getServerValueToScheduling() {
		if (executions.size() == maxExecutions) {
			return 0F;
		}
		int workLoad = 0;
		int totalClientBelowAve = getClientsBelowAVERequestsTime();
		if (!executions.isEmpty()) {
			workLoad = executions.size() * 2;
		} 
		else if (serverToHelp.isAllowedToHelp()) {
			workLoad = 1;
		}
		return (totalClientBelowAve != 0) ? (workLoad + 1F / totalClientBelowAve) : 0F;
	}

	/**
	 * False only when full; an id already present returns true without creating anything. Any help
	 * is reset, and the new execution is started before it is stored in the table.
	 */
	public synchronized boolean addExecution(Execution execution) {
		if (executions.size() < maxExecutions) {
			if (!executions.containsKey(execution.getId())) {
				serverToHelp.resetHelp();
				File executionDirectory = new File(EXECUTIONS_DIRECTORY, Long.toString(execution.getId()));
				executionDirectory.mkdir();
				ProblemExecution probExecution = new ProblemExecution(
						schedulerTimeout, 
						execution.getId(), 
						execution.getPriority().ordinal(),
						optimalUnitTime, 
						optimalTolerance, 
						execution.getUser(), 
						execution.getGroup(),
						execution.getProblem(), 
						this, 
						filesServer, 
						systemLog,
						errorLog,
						timingLog,
						executionDirectory);
				probExecution.setRootServer(rootServer);
				probExecution.setClientFileServer(clientFileServer);
				//execute problemExecution
				probExecution.start();
				executions.put(execution.getId(), probExecution);
			}
			return true;
		}
		return false;
	}

	/**
	 * Accepted only while this server has no executions; asking again for the execution already
	 * being helped returns true. The server's connection description is written to its XML file
	 * and must yield a connected communication, otherwise help is reset and the call returns
	 * false.
	 */
	public synchronized boolean addCollaboration(RequestServer server, Execution execution) {
		if (executions.isEmpty()) {
			if (serverToHelp.isAllowedToHelp()) {
				if (serverToHelp.getExecutionID() == execution.getId()) {
					return true;
				}
				serverToHelp.resetHelp();
			}
			String serverIP = server.getIP();
			Long executionID = execution.getId();
			File executionDirectory = new File(EXECUTIONS_DIRECTORY, Long.toString(executionID));
			executionDirectory.mkdir();
			ProblemHelp probHelp = new ProblemHelp(
					executionID, 
					serverToHelp, 
					clientFileServer,
					executionDirectory);	
			// Removing the cached communication makes the next lookup read the file written below.
			serversToHelpCommunication.remove(serverIP);
			serverToHelp.setServerToHelp(executionID, serverIP, probHelp);
			File xml = new File(COMMUNICATIONS_SR_DIRECTORY, serverIP + ".xml");
			// The old file is deleted first so a failed write leaves no stale description behind.
			xml.delete();
			try {
				PrintStream ps = new PrintStream(new BufferedOutputStream(
						new FileOutputStream(xml)));
				ps.print(server.getConnectionToClientInterface());
				ps.close();
				if (getRequestServerCommunication(serverIP) == null) {
					serverToHelp.resetHelp();
					return false;
				}
			} 
			catch (IOException e) {
				serverToHelp.resetHelp();
				return false;
			}
			return true;
		}
		return false;
	}

	public synchronized void stopCollaboration() {
		serverToHelp.resetHelp();
	}

	public void pauseExecution(long executionID) {
		ProblemExecution probExecution = executions.get(executionID);
		if (probExecution != null) {
			probExecution.setPause(true);
		}
	}

	public void resumeExecution(long executionID) {
		ProblemExecution probExecution = executions.get(executionID);
		if (probExecution != null) {
			probExecution.setPause(false);
		}
	}

	/**
	 * -1 for an unknown id; otherwise whatever the execution returns.
	 */
	public int stopExecution(long executionID, boolean returnResult) {
		ProblemExecution probExecution = executions.get(executionID);
		if (probExecution != null) {
			return probExecution.stopExecution(returnResult);
		}
		return -1;
	}

	/**
	 * The per-execution counts are summed in an int and widened to long on return.
	 */
	public synchronized long getAmountPendingUnits() {
		int total = 0;
		for (ProblemExecution prob : executions.values()) {
			total += prob.getAmountPendingUnits();
		}
		return total;
	}

	public synchronized int getAmountExpiredUnits() {
		int total = 0;
		for (ProblemExecution prob : executions.values()) {
			total += prob.getAmountExpiredUnits();
		}
		return total;
	}

	public Vector<String> getExecutionStatus(long executionID, Locale locale) {
		ProblemExecution probExecution = executions.get(executionID);
		if (probExecution != null) {
			return probExecution.getStatus(locale);
		}
		return null;
	}

	public Vector<String> getExecutionErrors(long executionID) {
		ProblemExecution probExecution = executions.get(executionID);
		if (probExecution != null) {
			return probExecution.getErrors();
		}
		return null;
	}

	/**
	 * Returns WORKING with id and information rows, HELPING with the helped server's IP, or IDLE.
	 * Executions with an uploaded solution get no row, which leaves null rows at the end of the
	 * array; finishing ones keep their id with null information.
	 */
	public synchronized Object[] getExecutionsInformation(){
		if (!executions.isEmpty()) {
			int index  = -1;
			Object[][] infos = new Object[executions.size()][2];
			for (ProblemExecution execution : executions.values()){
				if (!execution.isUploadedSolution()){
					infos[++index][0] = execution.getExecutionID();
					if (!execution.isFinishing()){
						infos[index][1] = execution.getExecutionInformation();
					}
				}
			}
			return new Object[] {RequestServerState.WORKING, infos};
		} 
		else if (serverToHelp.isAllowedToHelp()) {
			return new Object[] {RequestServerState.HELPING, serverToHelp.getServerIP()};
		}
		return new Object[] {RequestServerState.IDLE};
	}

	/**
	 * Passes 600000, in the same unit as the aveRequestsTime window used in
	 * getClientsBelowAVERequestsTime.
	 */
	int getEstimateTotalNumClients() {
		return dam.getClientManager().getClientsReportedOrNot(600000L, true).size();
	}

	/**
	 * Waits on this object's monitor, so the notify calls in removeProblemExecution and
	 * setResetRootServerConnection end the sleep early; an interruption is only logged.
	 */
	private void goAsleep() {
		try {
			synchronized (this) {
				wait(schedulerTimeout);
			}
		} catch (Exception e) {
			Util.printExceptionToLog(errorLog, e);
		}
	}

	/**
	 * Attendable only if the execution exists, is not finishing and carries the requested id.
	 */
	private boolean canAttendsByExecution(Long executionID, ProblemExecution probExecution) {
		return ((probExecution != null) 
				&& !probExecution.isFinishing() 
				&& (probExecution.getExecutionID() == executionID));
	}

	/**
	 * Updates the system average from the gap between this client's last two requests; its first
	 * request only records the time. Example with weight 0.2: average 60000 and gap 120000 give
	 * 0.2*120000 + 0.8*60000 = 72000.
	 */
	private boolean isClientAveBelowSystemAve(
			float clientAveRequestsTime, 
			String clientIP) {
		long currentReport = System.currentTimeMillis();
		if (!lastReported.containsKey(clientIP)) {
			lastReported.put(clientIP, currentReport);
		}
		else {
			long lastReport = lastReported.remove(clientIP);
			if (aveRequestsTime == 0F) {
				aveRequestsTime = (currentReport - lastReport);
			}
			else{
				// Use EWMA as algorithm for computing an exponentially weighted moving average
				aveRequestsTime = 
					((EWMA_AVE_REQUESTS_TIME * (currentReport - lastReport)) + 
							(1 - EWMA_AVE_REQUESTS_TIME) * aveRequestsTime);
			}
			lastReported.put(clientIP, currentReport);
		}		
		return Math.round(clientAveRequestsTime / 60000f) <= 
				Math.round(aveRequestsTime / 60000f);
	}

	/**
	 * An existing connection is re-notified, and a RemoteException drops it. With no connection,
	 * RMI is tried, then HTTP, and the connection is kept only if notification returns properties;
	 * otherwise it is dropped and the thread sleeps before retrying, so client timeouts wait until
	 * the root server answers.
	 */
	private void resetRootServerConnection() {
		if (rootServer != null) {
			try {
				updateSocketProperties(
						rootServer.notifyRequestServer(
								Server.SERVER_IP, 
								Server.CLIENT_CONNECTION, 
								Server.SERVER_CONNECTION));
			} 
			catch (RemoteException e) {
				rootServer = null;
			}
		}
		while (rootServer == null) {
			try {
				rootServer = Factory.initCommunicationToRootServer(Factory.RMI_COMMUNICATION);
			} 
			catch (Exception rmiException) {
				Util.printExceptionToLog(errorLog, "Failed connection to the root server by RMI");
				try {
					rootServer = Factory.initCommunicationToRootServer(Factory.HTTP_COMMUNICATION);				
				}
				catch (Exception httpException) {
					Util.printExceptionToLog(errorLog, "Failed connection to the root server by HTTP");
				}
			}
			if (rootServer != null) { 
				try {
					if (updateSocketProperties(
							rootServer.notifyRequestServer(
									Server.SERVER_IP, 
									Server.CLIENT_CONNECTION, 
									Server.SERVER_CONNECTION))) {
						// rootServer is non-null here, so continue ends the loop.
						continue;
					}
				} 
				catch (Exception e) {
					Util.printExceptionToLog(errorLog, "Cannot notify to root server");
				}
			}
			rootServer = null;
			goAsleep();
		}
	}

	/**
	 * Null properties mean the root server gave none, and nothing changes. Otherwise the file
	 * server gets them, and each execution gets the connection and is either started or woken by
	 * notifyAll, under its own monitor while this one is held.
	 */
	private synchronized boolean updateSocketProperties(SocketProperties properties) {
		if (properties != null) {
			clientFileServer.setFTPProperties(properties);
			for (ProblemExecution execution : executions.values()) {
				synchronized (execution) {
					execution.setRootServer(rootServer);
					execution.setClientFileServer(clientFileServer);
					if (!execution.isThreadStarted()){
						execution.start();
					}
					else {
						execution.notifyAll();
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds a communication from the server's XML file on first use and caches it only if it
	 * reports connected. Returns null when there is no file or building fails; a Spring context
	 * that is not kept is closed.
	 */
	private ClientCommunication getRequestServerCommunication(String requestServerIP) { 
		synchronized (serversToHelpCommunication) { 
			if (!serversToHelpCommunication.containsKey(requestServerIP)) {
				File xml = new File(COMMUNICATIONS_SR_DIRECTORY, requestServerIP + ".xml");
				if (xml.exists()) {
					FileSystemXmlApplicationContext ac = null;
					try {
						serversToHelpCommunication.remove(requestServerIP);
						ac = 
							new FileSystemXmlApplicationContext(xml.toURL().toString());
						ClientCommunication xmlCommunication = (ClientCommunication) ac.getBean("xml");
						if ((xmlCommunication != null) && xmlCommunication.isConnected()) {
							serversToHelpCommunication.put(requestServerIP, xmlCommunication);
						}
					} 
					catch (Throwable e) {
						Util.printExceptionToLog(errorLog, e);
					}
					finally {
						// the context of a communication that is not kept is closed
						if (ac != null && !serversToHelpCommunication.containsKey(requestServerIP)) ac.close();
					}
				}
			}
			return serversToHelpCommunication.get(requestServerIP);
		}
	}

}
