package garmetix.requestserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import garmetix.ClientInfo;
import garmetix.communication.RootServerCommunication;
import garmetix.da.execution.ExecutionInformation;
import garmetix.dev.IClientValidator;
import garmetix.directory.DirectoryOperator;
import garmetix.language.ResourcesUtil;
import garmetix.transfer.client.ClientFileServer;
import garmetix.transfer.fileserver.FileServer;
import garmetix.util.Compressor;
import garmetix.util.Util;

/**
 * This class contains all the methods used to manage and control executions from the moment in which are added to the system until the moment in which they
 * are removed.
 */
public class ProblemExecution extends Thread {

	private static final long serialVersionUID = -8026243418570184602L;
	
	private static final int MAX_EXPIRED = 5; // default number of times which a unit may expire.
	private static final int MAX_EXCEPTIONS = 5; // default number of exceptions a unit can generate before the execution is stopped
	private static final int MAX_REPEATED = 5; // default number of reissues of a unit of data
	private static final double EWMA_AVE_PROCESSING_TIME = 0.2; //value for the Exponentially weighted moving average at which to calculate average (const alpha)

	/**
	 * Stop modes kept in mode. A non-MODELESS mode prefixes the solution archive name, so 'R' with
	 * execution 42 gives R42.zip. MODELESS means nothing is uploaded and the execution directory
	 * is handed to a deleter instead of a zipper.
	 */
	static final char MODELESS = 'N';
	static final char MODE_EXECUTION_STOPPED_USER = 'K';
	static final char MODE_EXECUTION_STOPPED_ERROR = 'E';
	static final char MODE_EXECUTION_STOPPED_RESULT_SUCCESSFULLY = 'R';
	
	/**
	 * Values of currentState read by run(). getDataUnit hands out units only while the state is
	 * STATE_SLEEP_EXECUTION and the execution is not finishing.
	 */
	public static final int STATE_REQUEST_EXECUTION = 1;
	public static final int STATE_START_EXECUTION = 2;
	public static final int STATE_STOPPED_EXECUTION = 3;
	public static final int STATE_NOTIFY_ENDED_EXECUTION = 4;
	public static final int STATE_SLEEP_EXECUTION = 5;
	public static final int STATE_NOTIFY_NOT_ATTENDS_EXECUTION = 6;

	/**
	 * Milliseconds passed to wait in goAsleep, so it bounds how long the sleep state waits between
	 * expiry sweeps and saves.
	 */
	private final long TIMEOUT;
	/**
	 * Once amountTimesNull reaches this count of consecutive failed unit generations,
	 * expiredPendingUnits passes the current unit time to pending.getExpired instead of null.
	 */
	private final int MAX_AMOUNT_TIMES_NULL = 10;
	/**
	 * Names of the entries created inside EXECUTION_DIRECTORY: the saved-state folder, the two
	 * unit stores and the marker file whose presence records local requests.
	 */
	private final String SAVED = "saved";
	private final String PENDING = "pending";
	private final String EXPIRED = "expired";
	private final String ATTENDS = "attends";
	
	/**
	 * Written once by stopExecution and read by run() in STATE_NOTIFY_ENDED_EXECUTION to name and
	 * upload the solution.
	 */
	private char mode = MODELESS;
	/**
	 * Range of CPU MFLOPS and the largest JVM memory reported by requesting clients, widened in
	 * getDataUnit. sendAlgorithmError passes them to a store when a unit fails with a memory or
	 * running-time error.
	 */
	private int minClientCPU, maxClientCPU, maxClientMemory;
	private int currentState;
	/**
	 * A value of -1 disables the check: stoppedExecutionByExpiredPendingUnit ignores expiries, and
	 * sendAlgorithmError only logs the error.
	 */
	private int allowExpired;
	private int allowExceptions;
	private int executionPriority;
	/**
	 * Counts sleep cycles in which the execution was neither paused nor requested locally; when it
	 * equals MAX_EXPIRED the execution is reported as not attended.
	 */
	private int timesExecutionExpired;
	/**
	 * Unit time in minutes, starting at 30 for a new execution. getUnitTimeInMillis converts it,
	 * and receiveResults resets it from the slowest recent unit.
	 */
	private long unitTime;
	private long startTime;
	/**
	 * Highest unit ID generated so far. IDs start at 1 because the counter is pre-incremented, and
	 * a stored unit with a larger ID is treated as stale.
	 */
	private long unitCounter;
	private long executionID;
	private long sequentialTime;
	/**
	 * resultsCounter counts accepted results over the whole run; resultsReceivedSinceLastUpdate is
	 * zeroed whenever receiveResults recomputes the unit time.
	 */
	private long resultsCounter;
	private long resultsReceivedSinceLastUpdate;
	/**
	 * Largest processing time in whole minutes since the last unit-time update.
	 */
	private long slowestUnit;
	/**
	 * Exponentially weighted average of processing time, in seconds.
	 */
	private long avgProcessingTime;
	private long lastAverageUpdate;
	private long lastSaveExecution;
	/**
	 * Target minutes per unit and allowed deviation in percent, used by receiveResults to decide
	 * when to ask the loader to change granularity.
	 */
	private int optimalUnitTime;
	private float optimalTolerance;
	private boolean threadStarted;
	private boolean persistent;
	/**
	 * Set when a unit is issued for a request that is not system-remote. While true, the sleep
	 * state stops counting timesExecutionExpired; a persistent execution restores it from the
	 * existence of ATTENDS_FILE.
	 */
	private boolean requestLocal;
	private boolean uploadSolution;
	private boolean executionPause;
	private boolean executionStarted;
	private boolean executionFinished;
	private String nick;
	private String group;
	private String problem;
	/**
	 * Built by beginExecution as task bytes, class definitions, jar definitions and the execution
	 * ID as bytes, in that order.
	 */
	private Vector algorithm;
	/**
	 * IDs whose results have been accepted; consulted throughout to reject duplicate results and
	 * to skip units that no longer need work.
	 */
	private Vector<Long> receivedUnits;
	private int amountTimesNull;
	private int amountClientsUsed;
	/**
	 * Reissue count per unit for units handed to a second client. The first reissue stores 0, so a
	 * unit can be reissued six times before the count equals MAX_REPEATED and blocks it.
	 */
	private Hashtable<Long, Long> unitsRepeated;
	/**
	 * Keyed by client IP; a Resource records the unit the client attends, its response count and
	 * whether it reported an error.
	 */
	private Hashtable<String, Resource> clientsControl;
	private Scheduler scheduler;
	private FileServer filesServer;
	private ProblemLoader problemLoader;
	private ClientFileServer clientFileServer;
	private RootServerCommunication rootServer;
	private File errorLogFile;
	/**
	 * Layout: EXECUTION_DIRECTORY holds attends and saved, PROBLEM_DIRECTORY is the subfolder
	 * named by the execution ID, and WORK_DIRECTORY is a further folder of the same name inside
	 * it.
	 */
	private File ATTENDS_FILE;
	private File WORK_DIRECTORY;
	private File PROBLEM_DIRECTORY;
	private File EXECUTION_DIRECTORY;
	private File EXECUTION_SAVE_DIRECTORY;
	private Logger systemLog;
	private Logger errorLog;
	private Logger timingLog;
	private Logger problemErrorLog;
	private Logger problemLog;
	private Logger problemTimingLog;
	/**
	 * A persistent execution leaves these null until beginExecution rebuilds them from the
	 * existing store directories.
	 */
	private PendingStore pending;
	private ExpiredStore expired;
	
	
	/**
	 * Constructor for a persistent ProblemExecution
	 * 
	 * @param TIMEOUT long, timeout for the execution.
	 * @param id long, id for the execution.
	 * @param optimalTime int, optimal processing time desired, in minutes, for each work unit.
	 * @param tolerance float, desired tolerance percentage of above value within which the optimal time should lie.
	 * @param own Scheduler, which started this execution thread.
	 * @param filesserver FileServer, whose downloads of the execution are stopped when it finishes.
	 * @param system Logger, whose handler will be used to record the system log.
	 * @param error Logger, whose handler will be used to record processing errors.
	 * @param timing Logger, whose handler will be used to record processing times.
	 * @param DIRECTORY File, directory where this execution will work.
	 */
	public ProblemExecution(long TIMEOUT, long id, int optimalTime, float tolerance, Scheduler own, FileServer filesserver, Logger system, Logger error, Logger timing, File DIRECTORY) {
		
		scheduler = own;
		executionID = id;
		filesServer = filesserver;
		systemLog = system;
		errorLog = error;
		timingLog = timing;
		optimalUnitTime = optimalTime;
		optimalTolerance = tolerance;
		uploadSolution = false;
		unitsRepeated = new Hashtable<Long, Long>();
		// Counters, user, group and problem are left at their defaults here because beginExecution
		// reads them back from the saved .in file through readExternal.
		persistent = true;
		executionStarted = true; // a saved execution was downloaded and started before
		currentState = STATE_START_EXECUTION;
		this.TIMEOUT = TIMEOUT;
		EXECUTION_DIRECTORY = DIRECTORY;
		// mkdir creates a single level and its result is ignored, so the parent of DIRECTORY must
		// already exist, and an existing folder from a previous run is reused.
		EXECUTION_DIRECTORY.mkdir();
		ATTENDS_FILE = new File(EXECUTION_DIRECTORY, ATTENDS);
		EXECUTION_SAVE_DIRECTORY = new File(EXECUTION_DIRECTORY, SAVED);
		PROBLEM_DIRECTORY = new File(EXECUTION_DIRECTORY, Long.toString(executionID));
		WORK_DIRECTORY = new File(EXECUTION_DIRECTORY, executionID + File.separator + executionID);
		// Runs just below the highest thread priority so the sleep/expiry cycle keeps pace with
		// client requests.
		setPriority(Thread.MAX_PRIORITY - 1);
	}

	
	/**
	 * Constructor for a non-persistent ProblemExecution
	 * 
	 * @param TIMEOUT long, timeout for the execution.
	 * @param id long, id for the execution.
	 * @param priority int, priority for scheduling the execution.
	 * @param optimalTime int, optimal processing time desired, in minutes, for each work unit.
	 * @param tolerance float, desired tolerance percentage of above value within which the optimal time should lie.
	 * @param nickName String, name of the user who added this execution.
	 * @param groupName String, group of the user who added this execution.
	 * @param problemName String, name of the problem to be solved.
	 * @param own Scheduler, which started this execution thread.
	 * @param filesserver FileServer, whose downloads of the execution are stopped when it finishes.
	 * @param system Logger, whose handler will be used to record the system log.
	 * @param error Logger, whose handler will be used to record processing errors.
	 * @param timing Logger, whose handler will be used to record processing times.
	 * @param DIRECTORY File, directory where this execution will work.
	 */
	public ProblemExecution(long TIMEOUT, long id, int priority, int optimalTime, float tolerance, String nickName, String groupName, String problemName, Scheduler own, FileServer filesserver, Logger system, Logger error, Logger timing, File DIRECTORY) {
		
		scheduler = own;
		filesServer = filesserver;
		systemLog = system;
		errorLog = error;
		timingLog = timing;
		// Starts at the largest int so the first client's MFLOPS becomes the minimum.
		minClientCPU = Integer.MAX_VALUE;
		maxClientCPU = 0;
		maxClientMemory = 0;
		executionID = id;
		executionPriority = priority;
		optimalUnitTime = optimalTime;
		optimalTolerance = tolerance;
		allowExpired = MAX_EXPIRED;
		allowExceptions = MAX_EXCEPTIONS;
		nick = nickName;
		group = groupName;
		problem = problemName;
		uploadSolution = false;
		executionPause = false;
		executionStarted = false;
		executionFinished = false;
		// Thirty minutes until the first unit-time update in receiveResults.
		unitTime = 30;
		unitCounter = 0;
		resultsCounter = 0;
		startTime = System.currentTimeMillis();
		sequentialTime = 0;
		receivedUnits = new Vector<Long>();
		unitsRepeated = new Hashtable<Long, Long>();
		clientsControl = new Hashtable<String, Resource>();
		slowestUnit = 0;
		avgProcessingTime = 0;
		lastAverageUpdate = System.currentTimeMillis();
		lastSaveExecution = 0;
		resultsReceivedSinceLastUpdate = 0;
		persistent = false;
		// A new execution starts by downloading, whereas the persistent constructor skips straight
		// to STATE_START_EXECUTION.
		currentState = STATE_REQUEST_EXECUTION;
		this.TIMEOUT = TIMEOUT;
		EXECUTION_DIRECTORY = DIRECTORY;
		EXECUTION_DIRECTORY.mkdir();
		ATTENDS_FILE = new File(EXECUTION_DIRECTORY, ATTENDS);
		EXECUTION_SAVE_DIRECTORY = new File(EXECUTION_DIRECTORY, SAVED);
		PROBLEM_DIRECTORY = new File(EXECUTION_DIRECTORY, Long.toString(executionID));
		WORK_DIRECTORY = new File(EXECUTION_DIRECTORY, executionID + File.separator + executionID);
		
		// Stores are created at once here; the persistent constructor defers them to
		// beginExecution.
		pending = new PendingStore(new File(EXECUTION_DIRECTORY, PENDING), errorLog);
		expired = new ExpiredStore(new File(EXECUTION_DIRECTORY, EXPIRED), errorLog);
		
		setPriority(Thread.MAX_PRIORITY - 1);
	}

	
	/**
	 * @return boolean
	 */
	public boolean isThreadStarted() {
		return threadStarted;
	}
	
	
	/**
	 *  Starts the thread only once.
	 */
	@Override
	public synchronized void start() {
		
		// The check and the flag are set under the lock, so a second call is ignored instead of
		// throwing IllegalThreadStateException from Thread.start.
		if (!threadStarted) {
			threadStarted = true;
			super.start();
		}
	}

	
	/**
	 * The thread runs a state machine driven by currentState:
	 * 
	 * --> STATE_REQUEST_EXECUTION: downloads and unzips the execution and its problem, then changes to STATE_START_EXECUTION.
	 * 
	 * --> STATE_START_EXECUTION: begins the execution, adds it to the Scheduler and changes to STATE_SLEEP_EXECUTION. On failure a persistent
	 * execution changes to STATE_NOTIFY_ENDED_EXECUTION and any other one is stopped with an error.
	 * 
	 * --> STATE_SLEEP_EXECUTION: waits for the timeout; then the execution is stopped if the problem is finished, otherwise the expired pending units
	 * are moved to the expired list and the execution is saved. When the execution is not attended after several timeouts it changes to
	 * STATE_NOTIFY_NOT_ATTENDS_EXECUTION.
	 * 
	 * --> STATE_NOTIFY_NOT_ATTENDS_EXECUTION: notifies the Root Server that the execution is not attended and stops it.
	 * 
	 * --> STATE_NOTIFY_ENDED_EXECUTION: uploads the solution, notifies the Root Server and removes the execution from the system.
	 * 
	 * --> STATE_STOPPED_EXECUTION: waits until it is notified.
	 * 
	 * When the communication with the Root Server fails the thread waits until it is notified.
	 */
	@Override
	public void run() {
		
		// The loop ends through the return in STATE_NOTIFY_ENDED_EXECUTION; other states loop back
		// after changing currentState or being woken.
		while (true) {
			
			try {
				
				// A dropped connection is handled like a remote failure, so the thread asks the
				// Scheduler for a reset and waits instead of spinning.
				if (rootServer == null) {
					
					throw new RemoteException();
				}

				// The finalizer that stopExecution starts is given STATE_NOTIFY_ENDED_EXECUTION
				// and this object; the thread stays here until some thread calls notify on it.
				if (currentState == STATE_STOPPED_EXECUTION) {
					
					synchronized(this) {
						
						try {
						
							wait();
	
						} catch (Exception e) {
							
							Util.printExceptionToLog(errorLog, e);
						}
					}
					
					
				} else if (currentState == STATE_REQUEST_EXECUTION) {
					
					 try {
						 
						 // The archive is downloaded into EXECUTION_DIRECTORY; a null result means
						 // the transfer failed.
						 File downloadedFile = clientFileServer.downloadExecution(executionID, EXECUTION_DIRECTORY);
						 
						 synchronized(this) {

							 // Marked under the lock that stopExecution holds, so a stop that
							 // already finished the execution leaves it unstarted, which turns a
							 // later user stop into a plain delete.
							 if (!executionFinished) executionStarted = true;
						 }
					
						 if (downloadedFile != null) {
							 
							 // Unpacking the execution archive is expected to produce
							 // PROBLEM_DIRECTORY containing <problem>.zip, which is then unpacked
							 // in place.
							 Util.unzip(EXECUTION_DIRECTORY, downloadedFile);
							 File probFile = new File(PROBLEM_DIRECTORY, problem + ".zip");

							 if (probFile.exists()) {

								 Util.unzip(PROBLEM_DIRECTORY, probFile);
								 setCurrentState(STATE_START_EXECUTION);

							 } else throw new Exception("The .zip file of the problem " + problem + " of the execution " + executionID + " does not exist");

						 } else throw new IOException("The .zip file of the execution " + executionID + " was not downloaded successfully");

					 } catch (Throwable e) {
						 
						 // A failed download or unpack stops with MODELESS, so nothing is returned
						 // and the directory is handed to the deleter.
						 Util.printExceptionToLog(errorLog, e);
						 stopExecution(MODELESS);
					 }
					 
				 } else if (currentState == STATE_START_EXECUTION) {

					// Held so synchronized client methods cannot run while the loader and stores
					// are being built; they also wait on the state, which becomes
					// STATE_SLEEP_EXECUTION only after registration succeeds.
					synchronized(this) {
						
						try {

							beginExecution();
							scheduler.addProblemExecution(this);
							setCurrentState(STATE_SLEEP_EXECUTION);

						} catch (Throwable e) {
							
							Util.printExceptionToLog(errorLog, e);

							// A persistent execution that cannot be restored goes straight to the
							// end state with mode still MODELESS, so no upload happens and the
							// directory is removed.
							if (persistent) setCurrentState(STATE_NOTIFY_ENDED_EXECUTION);
							else stopExecution(MODE_EXECUTION_STOPPED_ERROR);
						}
					}
					
				} else if (currentState == STATE_NOTIFY_ENDED_EXECUTION) {
				
					// For mode 'R' and execution 42 this is R42.zip inside EXECUTION_DIRECTORY.
					File solution = new File(EXECUTION_DIRECTORY, String.valueOf(mode) + executionID + ".zip");
					
					// Upload is tried once per pass and skipped for empty files; a failed upload
					// is logged and leaves uploadSolution false, which also skips the notification
					// below.
					if (mode != MODELESS && !uploadSolution && solution.exists() && solution.length() != 0) {
				
						try {

							clientFileServer.uploadSolution(solution);
							
							synchronized(this) {

								uploadSolution = true;
							}

						} catch (Throwable e) {
							
							Util.printExceptionToLog(errorLog, e);
						}
					}
					
					// The Root Server is notified only after a successful upload; a false reply is
					// logged.
					if (uploadSolution && !rootServer.notifyEndedExecution(Server.SERVER_IP, executionID, new Character(mode))) {
						
						errorLog.severe("The solution " + solution.getName() + " was not created succesfully");
					} 

					// Deleting the directory and deregistering from the Scheduler ends the
					// execution, and the thread returns.
					removeExecutionInScheduler();
					return;
					
				} else if (currentState == STATE_SLEEP_EXECUTION) {
					
					goAsleep();
					
					synchronized(this) {

						try {
							
							// A finished problem is stopped here as a success when no client
							// result already triggered the stop.
							if (problemLoader.isFinished()) {

								if (!isFinishing()) stopExecution(MODE_EXECUTION_STOPPED_RESULT_SUCCESSFULLY);

							} else if (!isFinishing()) {
								
								// Overdue pending units are moved to the expired store before
								// saving, so the saved counters and store directories agree.
								expiredPendingUnits();
								saveExecution();
								
								// Example: with MAX_EXPIRED 5 the counter climbs from 0 to 5 over
								// five idle cycles, and the sixth idle cycle switches to
								// STATE_NOTIFY_NOT_ATTENDS_EXECUTION.
								if (!executionPause && !requestLocal) {

									if (timesExecutionExpired == MAX_EXPIRED) setCurrentState(STATE_NOTIFY_NOT_ATTENDS_EXECUTION);
									else timesExecutionExpired++;
								}
							}

						} catch(Throwable e) {
							
							// The exception is written to the problem log first, and the value
							// returned by that call is written to the server error log.
							Util.printExceptionToLog(errorLog, Util.printExceptionToLog(problemLog, e));
							stopExecution(MODE_EXECUTION_STOPPED_ERROR);
						}
					}
				
				} else if (currentState == STATE_NOTIFY_NOT_ATTENDS_EXECUTION) {
					
					// The Root Server is told first; the MODELESS stop then hands the directory to
					// the deleter.
					rootServer.notifyNotAttendsExecution(Server.SERVER_IP, executionID);
					stopExecution(MODELESS);
					errorLog.warning("Execution " + executionID + " was not attended by the request server");
				}
				
			} catch (RemoteException e) {
				
				tryRootServerCommunicationFailed(e);
			}
		}
	}
	
	
	/**
	 * Deletes the whole execution directory before removing the execution from the Scheduler, so
	 * nothing is left on disk once it is forgotten.
	 */
	protected void removeExecutionInScheduler() {
		
		Util.deleteDirectory(EXECUTION_DIRECTORY);
		scheduler.removeProblemExecution(executionID);
	}
	

	/**
	 * @return String nick
	 */
	public String getUser() {
		return nick;
	}
	
	
	/**
	 * @return String group
	 */
	public String getGroup() {
		return group;
	}
	
	
	/**
	 * @return String problem
	 */
	public String getProblem() {
		return problem;
	}
	
	
	/**
	 * @return long executionID
	 */
	public long getExecutionID() {
		return executionID;
	}
	
	
	/**
	 * @return int executionPriority
	 */
	public int getExecutionPriority() {
		return executionPriority;
	}
	
	
	/**
	 * @return long startTime
	 */
	public long getStartTime() {
		return startTime;
	}
	
	
	/**
	 * @return boolean
	 */
	public boolean isPause() {
		return executionPause;
	}
	
	
	/**
	 * @param boolean pause
	 */
	public void setPause(boolean pause) {
		executionPause = pause;
	}
	

	/**
	 * @return boolean
	 */
	public boolean isStarted() {
		return executionStarted;
	}
	
	
	/**
	 * @return boolean
	 */
	public boolean isFinishing() {
		return executionFinished;
	}
	
	
	/**
	 * @return boolean
	 */
	public boolean isUploadedSolution() {
		return uploadSolution;
	}
	
	
	/**
	 * @param boolean returnResult
	 */
	public synchronized int stopExecution(boolean returnResult) {
		
		// Returns -1 when already finished, 1 when the directory is deleted and 0 when results are
		// zipped. A user stop before the execution started becomes a delete.
		return stopExecution(returnResult ? MODE_EXECUTION_STOPPED_USER : MODELESS);
	}
	
	
	/**
	 * @return long --> amountPendingUnits(in the system until now)
	 */
	public long getAmountPendingUnits() {
		// Reissued units reuse their IDs and do not raise unitCounter, so they are not counted
		// twice; for example, 10 issued with 7 results gives 3.
		return unitCounter - resultsCounter;
	}
	
	
	/**
	 * @return long --> amountExpiredUnits(in the system until now)
	 */
	public long getAmountExpiredUnits() {
		return expired.getSize();
	}
	
	
	/**
	 * @param int state
	 */
	public synchronized void setCurrentState(int state) {
		currentState = state;
	}

	
	/**
	 * @param ClientFileServer clientFileServer
	 */
	public void setClientFileServer(ClientFileServer clientFileServer) {
		this.clientFileServer = clientFileServer;
	}

	
	/**
	 * @param RootServerCommunication rootServer
	 */
	public void setRootServer(RootServerCommunication rootServer) {
		this.rootServer = rootServer;
	}
	
	
	/**
	 * @return File WORK_DIRECTORY
	 */
	public File getWORK_DIRECTORY() {
		return WORK_DIRECTORY;
	}
	
	
	/**
	 * Removes the stored units, closes the resources of the problem and closes the problem logs.
	 */
	public void closeAllResources() {
		
		// Stores are cleared only when a loader exists, which in a persistent execution is also
		// the point from which the stores exist.
		if (problemLoader != null) {
			
			pending.removeAllUnits();
			expired.removeAllUnits();
			
			// Locks the loader itself, so the close does not interleave with other code that
			// synchronizes on the same loader.
			synchronized(problemLoader) {
				
				try {
					
					problemLoader.closeResources();
					
				} catch (Throwable e) {
					
					Util.printExceptionToLog(problemErrorLog, e);
				}
			}
		}
		
		closeLogFiles();
	}
	
	
	/**
	 * Writes the last statistics of the execution to the problem log.
	 */
	public void writeFinalInformation() {
		
		try {
			
			if (problemLog != null) {
				
				int clientsNotResponded = 0;
				int clientsRespondedWithErrors = 0;
				Vector<Long> amountTimesResponseClient = new Vector<Long>();
				Hashtable<String, Integer> osAmount = new Hashtable<String, Integer>();
				
				// Clients with at least one response are grouped by response count and by OS; the
				// rest count as not responded, and those flagged with an error are counted
				// separately.
				for (Resource resource : clientsControl.values()) {
					
					if (resource.getTimesResponsed() > 0) {
						
						amountTimesResponseClient.add(Long.valueOf(resource.getTimesResponsed()));
						String os = resource.getClientInfo().getOS();
						Integer amount = osAmount.remove(os);
						
						if (amount == null) amount = 0;
						osAmount.put(os, amount + 1);
						
					} else {
						
						clientsNotResponded++;
						if (resource.isResponsedWithError()) clientsRespondedWithErrors++;
					}
				}
				
				// Arrays are sized to the number of responding clients, which is the largest
				// possible number of distinct counts.
				int size = amountTimesResponseClient.size();
				long[] count = new long[size];
				long[] numbers = new long[size];
				Long[] times = amountTimesResponseClient.toArray(new Long[size]);
				Arrays.sort(times);
				
				// With no responding client nothing is logged.
				if (times != null && times.length > 0) {
					
					numbers[0] = times[0];
					
					// groups the sorted amounts, counting the clients that responded each amount of times
					for (int i = 0, j = 0; i < size; i++) {
						
						if (times[i].equals(numbers[j])) {
							
							count[j]++;
							
						} else {
							
							j++;
							numbers[j] = times[i];
							i--;
						}
					}
					
					String status = "\n\nThe last statitics of the execution\n\n\tAmount of clients that not responded: " + clientsNotResponded
						+ "\n\tAmount of clients that responded with errors: " + clientsRespondedWithErrors
						+ "\n\tAmount of clients that responded successfully: " + amountClientsUsed
						+ "\n\tAmount of clients that was assigned work units: " + clientsControl.size()
						+ "\n\n\tTime in system: " + Long.toString((System.currentTimeMillis() - startTime) / 1000)
						+ " seconds\n\tTime sequencial: " + Long.toString(sequentialTime / 1000)
						+ " seconds\n\tAverage processing time: " + Long.toString(avgProcessingTime) + " seconds\n\n";
					
					for (String os : osAmount.keySet()) {
						
						status = status + "\tAmount of clients that responded successfully with " + os + ": " + osAmount.get(os) + "\n";
					}
					
					status = status + "\n";
					
					for (int i = 0; i < size; i++) {
						
						// Unused slots keep numbers 0 and are skipped; real groups are never 0
						// because only clients with positive counts were added.
						if (numbers[i] != 0) {
							
							status = status + "\tAmount of clients that responded successfully " + numbers[i] + " times: " + count[i] + "\n";
						}
					}
					
					problemLog.info(status);
				}
				
				times = null;
				count = null;
				numbers = null;
			}
			
		} catch (Exception e) {
			
			Util.printExceptionToLog(errorLog, e);
		}
	}
	
	
	/**
	 * Returns a work unit for the client: first an expired unit the client can process, then a newly generated unit and at last a
	 * pending unit issued to another client.
	 * 
	 * @param boolean requestSystemRemote
	 * @param ClientInfo clientInfo
	 * @return Vector with the unit id, the execution id, the unit time and the data unit, or null
	 */
	public synchronized Vector getDataUnit(boolean requestSystemRemote, ClientInfo clientInfo) {
		
		boolean add = false;
		// Captured once so the unit returned and the stored deadline use the same unit time.
		long unitTimeMillis = getUnitTimeInMillis();
		Long unitID = null;
		Vector unit = null;
		Resource resource = null;
		
		// Outside the sleep state, or once finishing, the method returns null without touching any
		// state.
		if (!executionFinished && currentState == STATE_SLEEP_EXECUTION) {
			
			if (clientInfo.getCpuMFLOPS() < minClientCPU) minClientCPU = clientInfo.getCpuMFLOPS();
			if (clientInfo.getCpuMFLOPS() > maxClientCPU) maxClientCPU = clientInfo.getCpuMFLOPS();
			if (clientInfo.getJVMMemory() > maxClientMemory) maxClientMemory = clientInfo.getJVMMemory();
			
			// A returning client first gives up the unit it was attending, because it is asking
			// for new work.
			if ((resource = clientsControl.get(clientInfo.getIP())) != null) {
				
				// the unit the client was attending is given up
				if ((unitID = Long.valueOf(resource.getUnitAttends())).longValue() != 0) {
					
					File file = pending.returnUnit(unitID);
					
					if (file != null) {
						
						// An ID above unitCounter was not issued by the current counter, so its
						// file is discarded.
						if (unitID > unitCounter) {
							
							file.delete();
							
						} else if (!receivedUnits.contains(unitID)) {
							
							// Otherwise an unreceived unit goes to the expired store, unless this
							// expiry pushes it over allowExpired, in which case the execution
							// stops and the client gets null.
							if (stoppedExecutionByExpiredPendingUnit(file, "getDataUnit(...)")) return null;
							expired.addExpiredUnit(file);
						}
					}
					
					resource.setUnitAttends(0);
				}
				
				// A client that reported an algorithm error gets no more units.
				if (resource.isResponsedWithError()) return null;
				
			} else {
				
				// A new client is stored in clientsControl at the end, and only if a unit is
				// actually handed to it.
				add = true;
				resource = new Resource(clientInfo);
			}
			
			if (expired.getSize() > 0) {
				
				Vector<File> files = expired.getUnits(clientInfo, unitID);
				
				if (!files.isEmpty()) {
					
					for (File file : files) {
						
						// Unit file names are underscore-separated: the first token is the ID,
						// tokens two and three are skipped, and tokens four to seven hold
						// exceptions, expiries, CPU and memory.
						StringTokenizer stk = new StringTokenizer(file.getName(), "_");
						
						try {
							
							unitID = Long.parseLong(stk.nextToken());
							
							// Units already received, never issued or already removed from disk
							// are passed over.
							if (unitID <= unitCounter && !receivedUnits.contains(unitID) && file.exists()) {
								
								stk.nextToken();
								stk.nextToken();
								int exceptions = Integer.parseInt(stk.nextToken());
								int expireds = Integer.parseInt(stk.nextToken());
								int cpu = Integer.parseInt(stk.nextToken());
								int memory = Integer.parseInt(stk.nextToken());
								
								// The file holds a serialized validator followed by the unit
								// length and its bytes.
								Object[] array = readUnitAndValidatorFromFile(file);
								IClientValidator validator = (IClientValidator) array[0];
								byte[] dataUnit = (byte[]) array[1];
								
								// The validator decides whether this client may take the unit; a
								// rejected unit stays in the expired store.
								if (validator != null && validator.validate(clientInfo)) {
									
									// The unit is copied back to pending with its counters and a
									// fresh deadline. Only after that succeeds is the expired copy
									// deleted and the unit returned; on failure the next file is
									// tried.
									if (pending.addUnit(validator, dataUnit, unitID, unitTimeMillis, exceptions, expireds, cpu, memory)) {
										
										if (!file.delete()) {
											
											errorLog.warning("Failed to delete expired unit " + unitID + " of the execution " + executionID + " after reading in to re-send out again");
										}
										
										unit = new Vector();
										unit.add(unitID);
										unit.add(Long.valueOf(executionID));
										unit.add(Long.valueOf(unitTimeMillis));
										unit.add(dataUnit);
										resource.setUnitAttends(unitID);
										setRequestLocal(requestSystemRemote);
										
										systemLog.info("Got data unit from expired List. Unit ID : " + unitID + ". Execution ID: " + executionID + ". Pending Size: " + pending.getSize() + ". Expired List Size: " + expired.getSize());
										break;
									}
									
									errorLog.severe("Failed to copy expired unit " + unitID + " of the execution " + executionID + " to pending store after reading in to re-send out again");
								}
							}
							
						} catch (Throwable e) {
							
							Util.printExceptionToLog(errorLog, e);
							systemLog.info("Exception occurred when attempting to issue expired unit - issuing null unit.");
						}
					}
					
				} else systemLog.info("No suitable unit found in expired list - attempting to generate new unit");
			}
			
			// A new unit is generated only when no expired unit was issued and the execution is
			// not paused.
			if (unit == null && !executionPause) {
				
				try {
					
					systemLog.info("Generating Data Unit from Problem Execution: " + executionID);
					Vector data = null;
					
					// A null from the loader, or from compression below, raises amountTimesNull up
					// to MAX_AMOUNT_TIMES_NULL and leaves unit null for the reissue step.
					if ((data = problemLoader.getDataUnit(clientInfo)) != null) {
						
						IClientValidator validator = new DefaultClientValidator();
						
						// a validator inside the data replaces the default one
						for (int i = 0; i < data.size(); i++) {
							
							if (data.elementAt(i) instanceof IClientValidator) {
								
								validator = (IClientValidator) data.elementAt(i);
								// The validator is removed so it is not compressed into the data
								// sent to the client.
								data.remove(i);
								break;
							}
						}
						
						byte[] dataUnit = null;
						
						if ((dataUnit = Compressor.compress(data)) != null) {
							
							systemLog.info("ExecutionID: " + executionID + " Unit generated. Size: " + dataUnit.length + " bytes");
							
							unit = new Vector();
							// Pre-increment means the first unit generated gets ID 1.
							unit.add(Long.valueOf(++unitCounter));
							unit.add(Long.valueOf(executionID));
							unit.add(Long.valueOf(unitTimeMillis));
							unit.add(dataUnit);
							// New units start with zero exceptions and expiries; the last two
							// arguments take the CPU and memory values in the same positions that
							// expired units pass back from their file names.
							pending.addUnit(validator, dataUnit, unitCounter, unitTimeMillis, 0, 0, 60, 20);
							
							systemLog.info("Added Execution " + executionID + " data unit " + unitCounter + " to pending list. Size: " + pending.getSize() + " TimeLimit: " + unitTimeMillis * 60000);
							
							resource.setUnitAttends(unitCounter);
							setRequestLocal(requestSystemRemote);
							// A successful generation resets the consecutive-null count, so the
							// expiry sweep returns to passing null.
							amountTimesNull = 0;
							
						} else if (amountTimesNull < MAX_AMOUNT_TIMES_NULL) amountTimesNull++;
						
					} else if (amountTimesNull < MAX_AMOUNT_TIMES_NULL) amountTimesNull++;
					
				} catch (Throwable e) {
					
					// An out-of-memory failure gets an extra warning; any generation failure logs
					// the data manager error and stops the execution with an error.
					if (e.toString().endsWith("OutOfMemoryError")) {
						
						errorLog.warning("Can not issue new unit - Low Memory. Removing Problem Execution. Consider increasing available memory to server using -Xmx");
					}
					
					logDataManagerError(Util.printExceptionToLog(errorLog, e), "getDataUnit");
					stopExecution(MODE_EXECUTION_STOPPED_ERROR);
				}
			}
			
			// As a last resort, a unit that another client is still attending is handed out again,
			// and both clients then attend the same ID.
			if (unit == null) {
				
				// a pending unit attended by another client is issued again
				for (Resource other : clientsControl.values()) {
					
					// Units already received, and units whose reissue count has reached
					// MAX_REPEATED, are skipped.
					if ((unitID = Long.valueOf(other.getUnitAttends())).longValue() != 0 && !receivedUnits.contains(unitID)
							&& (!unitsRepeated.containsKey(unitID) || unitsRepeated.get(unitID).longValue() != MAX_REPEATED)) {
						
						File file = pending.returnUnit(unitID);
						
						if (file != null) {
							
							try {
								
								Object[] array = readUnitAndValidatorFromFile(file);
								IClientValidator validator = (IClientValidator) array[0];
								byte[] dataUnit = (byte[]) array[1];
								
								if (validator != null && validator.validate(clientInfo)) {
									
									unit = new Vector();
									unit.add(unitID);
									unit.add(Long.valueOf(executionID));
									unit.add(Long.valueOf(unitTimeMillis));
									unit.add(dataUnit);
									resource.setUnitAttends(unitID);
									setRequestLocal(requestSystemRemote);
									
									Long times = unitsRepeated.remove(unitID);
									// The first reissue stores 0 and later ones add 1.
									unitsRepeated.put(unitID, times == null ? 0L : times.longValue() + 1);
									break;
								}
								
							} catch (Throwable e) {
								
								Util.printExceptionToLog(errorLog, e);
							}
						}
					}
				}
			}
		}
		
		// The new client's Resource is kept only when it received a unit, so refused clients are
		// not tracked.
		if (add && unit != null) clientsControl.put(clientInfo.getIP(), resource);
		
		return unit;
	}
	
	
	/**
	 * Processes the results of a work unit sent by a client and adjusts the unit time and the granularity of the problem.
	 * 
	 * @param ClientInfo clientInfo
	 * @param Long unitID
	 * @param byte[] results
	 * @param Long[] processingTime
	 * @param Vector dynamicInformation
	 */
	public synchronized void receiveResults(ClientInfo clientInfo, Long unitID, byte[] results, Long[] processingTime, Vector dynamicInformation) {
		
		try {
			
			String ip = clientInfo.getIP();
			// Results are accepted only from clients that were given a unit by getDataUnit.
			Resource resource = clientsControl.get(ip);
			
			if (resource == null) {
				
				errorLog.warning(ip + " The object Resource of the client " + ip + " does not exists");
				return;
			}
			
			// Results for unissued or already received IDs fall through to the duplicate check at
			// the end.
			if (unitID <= unitCounter && !receivedUnits.contains(unitID)) {
				
				systemLog.info("Receiving set results of unitID: " + unitID + " executionID: " + executionID);
				
				if (results != null) {
					
					Vector res = null;
					
					try {
						
						// A null decompression result is dropped silently, leaving the unit
						// outstanding.
						if ((res = (Vector) Compressor.decompress(results)) == null) return;
						
					} catch (Exception e) {
						
						Util.printExceptionToLog(errorLog, "Exception occurred in Compressor - see stderr.log for details");
						Util.printExceptionToLog(problemErrorLog, e);
						return;
					}
					
					// Expects at least four entries in dynamicInformation. processingTime[0] is
					// network time and processingTime[1] is processing time, both in milliseconds.
					timingLog.info(System.currentTimeMillis() + " " + ip + " " + clientInfo.getCpuMFLOPS() + " " + clientInfo.getJVMMemory() + " "
						+ dynamicInformation.get(0) + " " + dynamicInformation.get(1) + " " + dynamicInformation.get(2) + " " + dynamicInformation.get(3) + " "
						+ executionID + " " + unitID + " " + processingTime[0] + " " + processingTime[1] + " "
						+ clientInfo.getOS() + " " + clientInfo.getVersionOS() + " " + clientInfo.getArchitectureOS() + "\n");
					problemTimingLog.info(unitID + "\t" + processingTime[0] + "\t" + processingTime[1] + "\n");
					
					problemLoader.processResults(clientInfo, unitID, res);
					resource.incrementTimesResponsed();
					
					if (resource.getTimesResponsed() == 1) amountClientsUsed++;
					
					// The first result seeds the average in seconds instead of blending it with
					// zero.
					if (avgProcessingTime == 0 && resultsCounter == 0) {
						
						avgProcessingTime = processingTime[1] / 1000;
						problemLog.info("Unit time initially set to " + unitTime + " mins");
						
					} else avgProcessingTime = (long) (EWMA_AVE_PROCESSING_TIME * (processingTime[1] / 1000) + 0.8 * avgProcessingTime);
					
					receivedUnits.add(unitID);
					resource.setUnitAttends(0);
					resultsCounter++;
					resultsReceivedSinceLastUpdate++;
					sequentialTime += processingTime[1];
					
					// Integer minutes, so 150000 ms counts as 2.
					long processingTimeMins = processingTime[1] / 60000;
					if (processingTimeMins > slowestUnit) slowestUnit = processingTimeMins;
					
					// Minutes since the last update. The update fires after more than 1.5 optimal
					// unit times (more than 15 minutes for an optimal 10), or when results since
					// then exceed twice a known client estimate.
					int lastUpdatePeriod = (int) ((System.currentTimeMillis() - lastAverageUpdate) / 60000);
					int clientEstimate = scheduler.getEstimateTotalNumClients();
					
					if (lastUpdatePeriod > 1.5 * optimalUnitTime || clientEstimate > 0 && resultsReceivedSinceLastUpdate > clientEstimate * 2) {
						
						lastAverageUpdate = System.currentTimeMillis();
						resultsReceivedSinceLastUpdate = 0;
						// Sets the unit time to the slowest recent unit, with a floor of 1 minute
						// when every recent unit took under a minute.
						unitTime = slowestUnit == 0 ? 1 : slowestUnit;
						slowestUnit = 0;
						problemLog.info("Setted Unit Time for Problem Execution to " + unitTime + " minutes");
						
						double average = avgProcessingTime / 60.0;
						if (average < 1) average = 1;
						
						// For example, optimal 10 and average 4 gives 2.5 and a deviation of 150%,
						// above a 10% tolerance, so granularity is scaled by 2.5; an average of
						// 10.5 gives about 4.8% and no change.
						double timesAdjustment = optimalUnitTime / average;
						double toleranceBounds = Math.abs(1 - timesAdjustment) * 100;
						
						if (toleranceBounds > optimalTolerance) {
							
							problemLog.info("Average Processing Time: " + average + " Adjusting granularity by " + timesAdjustment + " times");
							
							try {
								
								problemLoader.adjustGranularity(timesAdjustment);
								
							} catch (NoClassDefFoundError n) {
								
								problemErrorLog.warning("Error in adjustUnitSize: " + n);
							}
							
						} else problemLog.info("Average Processing Time within allowed bounds of optimal unit time - no adjustment needed");
					}
					
					if (problemLoader.isFinished()) {
						
						problemLog.info("Problem Execution finished: " + executionID);
						systemLog.info("Problem Execution finished: " + executionID);
						stopExecution(MODE_EXECUTION_STOPPED_RESULT_SUCCESSFULLY);
					}
					
					return;
				}
				
				errorLog.warning(ip + " Results Work Unit " + unitID + " of the execution " + executionID + " equal null");
				return;
			}
			
			// A duplicate for a unit that was reissued is expected and not logged.
			if (!unitsRepeated.containsKey(unitID)) {
				
				errorLog.warning(ip + " Results Work Unit " + unitID + " of the execution " + executionID + " does not exist in the pending units");
			}
			
		} catch (Throwable e) {
			
			logDataManagerError(Util.printExceptionToLog(errorLog, e), "UnitID " + unitID + " Execution " + executionID + " receive results");
			stopExecution(MODE_EXECUTION_STOPPED_ERROR);
			
		} finally {
			
			unitID = null;
			results = null;
			processingTime = null;
		}
	}
	
	
	/**
	 * @return Vector algorithm
	 */
	public Vector getAlgorithm() {
		return algorithm;
	}
	
	
	/**
	 * @param String ip
	 * @param Long unitID
	 * @return Long, the extension granted for the unit, 0 if none
	 */
	public synchronized Long getExtension(String ip, Long unitID) {
		
		// Extensions are considered only for issued units whose results have not arrived; other
		// IDs get 0.
		if (unitID <= unitCounter && !receivedUnits.contains(unitID)) {
			
			systemLog.info(ip + "  Received extension request: UnitID " + unitID + " ExecutionID " + executionID);
			
			long extension = 0;
			File file = null;
			
			// A pending unit has its deadline extended by one unit time; the store returns the
			// extension granted, 0 when refused.
			if ((file = pending.returnUnit(unitID)) != null) {
				
				if ((extension = pending.extendTime(file, Long.valueOf(getUnitTimeInMillis())).longValue()) == 0) {
					
					errorLog.info("Found unit in the pending list. Did not grant extension at pending unit " + unitID + " of the execution " + executionID);
				}
				
			} else if ((file = expired.returnUnit(unitID)) != null) {
				
				if ((extension = pending.addExtendedExpiredUnit(file, Long.valueOf(getUnitTimeInMillis())).longValue()) == 0) {
					
					errorLog.info("Found unit in the expired list. Did not grant extension at expired unit " + unitID + " of the execution " + executionID);
				}
				
			} else errorLog.info("Can not locate unit in lists - extension denied. ExecutionID " + executionID + " UnitID " + unitID);
			
			errorLog.warning("IP: " + ip + " Unit: " + unitID + " ExecutionID: " + executionID + ". Extension: " + extension);
			
			unitID = null;
			file = null;
			
			return extension;
		}
		
		return 0L;
	}
	
	
	/**
	 * Records an algorithm error of a client processing a unit; the execution is stopped when the unit caused too many exceptions.
	 * 
	 * @param String ip
	 * @param Long unitID
	 * @param String error
	 */
	public synchronized void sendAlgorithmError(String ip, Long unitID, String error) {
		
		Resource resource = clientsControl.get(ip);
		
		// Errors from unknown clients, unissued IDs or received units are ignored.
		if (resource != null && unitID <= unitCounter && !receivedUnits.contains(unitID)) {
			
			// With allowExceptions at -1 the error is only logged, and neither the client flag nor
			// the unit counters change.
			if (allowExceptions == -1) {
				
				errorLog.warning(ip + " Error Occurred in Old Execution " + executionID + " at client with unitID " + unitID + " -> " + error);
				return;
			}
			
			// Flags the client so later getDataUnit calls return null to it.
			resource.setResponsedWithError(true);
			errorLog.warning("Client: " + ip + " cannot process the unit " + unitID);
			
			FastDiskDataStore store = null;
			File unit = null;
			
			if ((unit = pending.returnUnit(unitID)) != null) {
				
				store = pending;
				
			} else if ((unit = expired.returnUnit(unitID)) != null) {
				
				store = expired;
				
			} else {
				
				errorLog.warning("Unlisted unit returned and Exception. Execution ID " + executionID + " Unit ID " + unitID);
				unitID = null;
				error = null;
				return;
			}
			
			// The fourth name token is the unit's exception count.
			StringTokenizer stk = new StringTokenizer(unit.getName(), "_");
			stk.nextToken();
			stk.nextToken();
			stk.nextToken();
			int times = 0;
			
			try {
				
				times = Integer.parseInt(stk.nextToken());
				
			} catch (NumberFormatException e) {
				
				errorLog.warning("Failed to get number of extensions from unit");
				return;
				
			} finally {
				
				stk = null;
			}
			
			errorLog.warning(ip + "\tError Occurred in Execution " + executionID + " at client with unitID " + unitID + " -> " + error);
			problemErrorLog.warning("Task Error in unit: " + unitID + ". Error: " + error);
			
			// For example, with allowExceptions 5, a unit whose name already records 6 exceptions
			// stops the execution; otherwise the count is raised.
			if (times > allowExceptions) {
				
				errorLog.severe("Stopping Execution " + executionID + " caused by: " + unitID + " unit caused multiple algorithm exceptions at clients");
				problemErrorLog.severe("Execution Error. Error: Caused by: " + unitID + " unit caused multiple algorithm exceptions at clients");
				stopExecution(MODE_EXECUTION_STOPPED_ERROR);
				
			} else {
				
				// incrementExceptions returns the renamed file, so the requirement increase below
				// works on the current name.
				unit = store.incrementExceptions(unit);
				
				// Out-of-memory errors raise the unit's memory value using maxClientMemory;
				// running-time errors raise its CPU value using the observed CPU range.
				if (error.trim().matches(".*OutOfMemoryError.*")) store.increaseMemoryRequirement(unit, maxClientMemory);
				else if (error.matches(".*Unit running for.*")) store.increaseCPURequirement(unit, maxClientCPU, minClientCPU);
			}
			
			unitID = null;
			error = null;
			unit = null;
			store = null;
		}
	}
	
	
	/**
	 * @param Locale locale
	 * @return Vector<String>, the lines of the status report of the execution
	 */
	public Vector<String> getStatus(Locale locale) {
		
		systemLog.info("Status Request received for execution " + executionID);
		
		Vector<String> info = new Vector<String>();
		// Localized header lines built from the counters; getExecutionInformation passes a null
		// locale.
		info.add(" " + ResourcesUtil.getString(locale, "execution_status_report", new Date().toString()));
		info.add("");
		info.add(" " + ResourcesUtil.getString(locale, "execution_status_id", Long.toString(executionID)));
		info.add(" " + ResourcesUtil.getString(locale, "execution_status_result_recieve", Long.toString(resultsCounter)));
		info.add(" " + ResourcesUtil.getString(locale, "execution_status_pending", Long.toString(getAmountPendingUnits())));
		info.add(" " + ResourcesUtil.getString(locale, "execution_status_issued", Long.toString(unitCounter)));
		info.add(" " + ResourcesUtil.getString(locale, "execution_status_clients_used", Integer.toString(amountClientsUsed)));
		info.add(" " + ResourcesUtil.getString(locale, "execution_status_priority", Integer.toString(executionPriority)));
		info.add(" " + ResourcesUtil.getString(locale, "execution_status_ave_processtime", Long.toString(avgProcessingTime)));
		info.add(" " + ResourcesUtil.getString(locale, "execution_status_time_sys", Long.toString((System.currentTimeMillis() - startTime) / 1000)));
		info.add(" " + ResourcesUtil.getString(locale, "execution_status_time_seq", Long.toString(sequentialTime / 1000)));
		info.add("");
		
		if (problemLoader != null) {
			
			String s = null;
			
			try {
				
				// The loader's status text is split into lines and indented like the header lines.
				s = problemLoader.getStatus();
				
				if (s != null && !s.equals("")) {
					
					StringTokenizer stk = new StringTokenizer(s, "\n");
					
					while (stk.hasMoreTokens()) info.add(" " + stk.nextToken());
					
					stk = null;
				}
				
				s = null;
				
			} catch (Throwable e) {
				
				problemErrorLog.warning("Exception in getStatus of DataManager: " + Util.printExceptionToLog(errorLog, e));
			}
		}
		
		return info;
	}
	
	
	/**
	 * @return Vector<String>, the lines of the error log of the problem
	 */
	public Vector<String> getErrors() {
		
		Vector<String> errors = new Vector<String>();
		
		try {
			
			// The file is looked up once and cached for later calls.
			if (errorLogFile == null) {
				
				File[] errorsFiles = new File(WORK_DIRECTORY, "logs").listFiles(new FileFilter() {
					public boolean accept(File file) {
						return file.getName().endsWith(".log");
					}
				});
				
				if (errorsFiles != null) {
					
					// takes the newest file of the sequence error0.log, error1.log, ...: error0.log
					for (File file : errorsFiles) {
						
						if (file.getName().equals("error0.log")) {
							
							errorLogFile = file;
							break;
						}
					}
				}
			}
			
			if (errorLogFile != null) {
				
				DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(errorLogFile)));
				
				while (dis.available() > 0) errors.add(" " + dis.readLine());
				
				dis.close();
			}
			
		} catch (Exception e) {
			
			problemErrorLog.warning("Exception in getErrors of DataManager: " + Util.printExceptionToLog(errorLog, e));
		}
		
		return errors;
	}
	
	
	/**
	 * @return ExecutionInformation, with the status and the errors of the execution while it is not finishing
	 */
	public ExecutionInformation getExecutionInformation() {
		
		String status = "";
		String errors = "";
		
		// Status and errors are gathered only while the execution is not finishing. stopExecution
		// calls this before setting executionFinished, so the final notification still carries
		// them.
		if (!isFinishing()) {
			
			for (String statusPartial : getStatus(null)) status = status + statusPartial + "\n";
			for (String errorsPartial : getErrors()) errors = errors + errorsPartial + "\n";
		}
		
		return new ExecutionInformation(getAmountPendingUnits(), resultsCounter, avgProcessingTime, status, errors);
	}
	

	private boolean saveExecution() {
		
		if (executionFinished) return false;
		
		if (!EXECUTION_SAVE_DIRECTORY.exists()) EXECUTION_SAVE_DIRECTORY.mkdir();
		
		// The state is written to .out and then renamed to .in, so a failure while writing leaves
		// the previous .in untouched.
		File in = new File(EXECUTION_SAVE_DIRECTORY, executionID + ".in");
		File out = new File(EXECUTION_SAVE_DIRECTORY, executionID + ".out");
		
		if (out.exists()) out.delete();
		
		ObjectOutput oo = null;
		
		try {

			oo = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(out)));

			writeExternal(oo);

			oo.close();
			oo = null;

			// The old .in is deleted before the rename; if the rename fails, the temporary file is
			// removed.
			if (in.exists()) {
				
				if (in.delete()) {
				
					if (!out.renameTo(in)) out.delete();
				}
				
			} else if (!out.renameTo(in)) out.delete();

		} catch (Exception e) {

			// A failure carrying this exact message is not logged; other failures go to both error
			// logs. In either case the partial .out is removed and false is returned.
			if (!"The DataManager object is not persistent".equals(e.getMessage())) {
				
				Util.printExceptionToLog(errorLog, e);
				Util.printExceptionToLog(problemErrorLog, e);
			}
			
			if (oo != null) {
				
				try { oo.close(); } catch (Exception ex) {}
			} 
			
			if (out.exists()) out.delete();
			
			return false;
		}
		
		return true;
	}

	/**
	 * @param ObjectOutput
	 * @throws IOException
	 */
	private void writeExternal(ObjectOutput stream) throws IOException {
		
		try {
			
			// Updated before writing so the saved value records this save.
			lastSaveExecution = System.currentTimeMillis();
			// Field order here must match readExternal exactly, and the loader's own state follows
			// these fields in the same stream.
			stream.writeInt(executionPriority);
			stream.writeLong(unitTime);
			stream.writeLong(resultsCounter);
			stream.writeLong(startTime);
			stream.writeLong(sequentialTime);
			stream.writeInt(minClientCPU);
			stream.writeInt(maxClientCPU);
			stream.writeInt(maxClientMemory);
			stream.writeInt(allowExpired);
			stream.writeInt(allowExceptions);
			stream.writeLong(unitCounter);
			stream.writeObject(receivedUnits);
			// Written as a boxed Integer, so readExternal reads it back with readObject and a
			// cast.
			stream.writeObject(amountClientsUsed);
			stream.writeObject(clientsControl);
			stream.writeLong(resultsReceivedSinceLastUpdate);
			stream.writeLong(slowestUnit);
			stream.writeLong(avgProcessingTime);
			stream.writeLong(lastAverageUpdate);
			stream.writeLong(lastSaveExecution);
			stream.writeObject(nick);
			stream.writeObject(group);
			stream.writeObject(problem);
			stream.writeBoolean(executionPause);
			stream.writeBoolean(executionFinished);

			problemLoader.writeExternal(stream);
		
		} catch (IOException ioe) {
			
			throw ioe;
			
		} finally {

			// Runs whether or not the write succeeded, pruning both stores of units whose results
			// already arrived.
			pending.removeAllUnits(receivedUnits);
			expired.removeAllUnits(receivedUnits);
		}
	}

	
	/**
	 * @param ObjectInput
	 * @throws IOException
	 */
	private void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {

		// Mirrors writeExternal field by field. The loader's state is left in the stream for the
		// ProblemLoader constructor in beginExecution.
		executionPriority = stream.readInt();
		unitTime = stream.readLong();
		resultsCounter = stream.readLong();
		startTime = stream.readLong();
		sequentialTime = stream.readLong();
		minClientCPU = stream.readInt();
		maxClientCPU = stream.readInt();
		maxClientMemory = stream.readInt();
		allowExpired = stream.readInt();
		allowExceptions = stream.readInt();
		unitCounter = stream.readLong();
		receivedUnits = (Vector)stream.readObject();
		amountClientsUsed = (Integer)stream.readObject();
		clientsControl = (Hashtable)stream.readObject();
		resultsReceivedSinceLastUpdate = stream.readLong();
		slowestUnit = stream.readLong();
		avgProcessingTime = stream.readLong();
		lastAverageUpdate = stream.readLong();
		lastSaveExecution = stream.readLong();
		nick = (String)stream.readObject();
		group = (String)stream.readObject();
		problem = (String)stream.readObject();
		executionPause = stream.readBoolean();
		executionFinished = stream.readBoolean();
	}

	
	/**
	 * Closes the handlers of the problem logs.
	 */
	private void closeLogFiles() {

		closeLogFiles(problemLog);
		closeLogFiles(problemErrorLog);
		closeLogFiles(problemTimingLog);
	}

	
	/**
	 * @param Logger 
	 */
	private void closeLogFiles(Logger logger) {

		if (logger != null) {

			Handler[] handlers = logger.getHandlers();

			// Each handler is detached before being flushed and closed, so the log files are
			// released and later messages to the logger do not reach a closed handler.
			for (int i=0; i<handlers.length; i++) {

				logger.removeHandler(handlers[i]);
				handlers[i].flush();
				handlers[i].close();
			}
		}
	}

	
	/**
	 * @throws SecurityException
	 * @throws IOException
	 */
	private void initializeLogFiles() throws SecurityException, IOException {

		File logsDir = new File(WORK_DIRECTORY, "logs");
		logsDir.mkdirs();
		// Existing .log files mean a restart, so the handlers below append to them instead of
		// truncating.
		File[] logs = logsDir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.getName().endsWith(".log");
			}
		});

		boolean append = false;

		if (logs != null && logs.length > 0) {

			append = true;

			for (File file : logs) {

				String fileName = file.getName();

				// Loggers are looked up by the existing file names on restart; a new execution
				// uses anonymous loggers.
				if (fileName.startsWith("problem")) problemLog = Logger.getLogger(fileName);
				else if (fileName.startsWith("error"))	problemErrorLog = Logger.getLogger(fileName);
				else if (fileName.startsWith("timing")) problemTimingLog = Logger.getLogger(fileName);
			}

		} else {

			problemLog = Logger.getAnonymousLogger();
			problemErrorLog = Logger.getAnonymousLogger();
			problemTimingLog = Logger.getAnonymousLogger();
		}

		// The %g pattern rotates through five files of up to 10,000,000 bytes each, with
		// generation 0 holding the newest entries, which is what getErrors reads.
		FileHandler phandler = new FileHandler(logsDir.getAbsolutePath() + "/problem%g.log", 10000000, 5, append);
		FileHandler ehandler = new FileHandler(logsDir.getAbsolutePath() + "/error%g.log", 10000000, 5, append);
		FileHandler thandler = new FileHandler(logsDir.getAbsolutePath() + "/timing%g.log", 10000000, 5, append);
		SimpleFormatter simple = new SimpleFormatter();
		phandler.setFormatter(simple);

		// Parent handlers are turned off so problem messages go to these files and not to the
		// server's own logging.
		problemLog.setUseParentHandlers(false);
		problemLog.addHandler(phandler);
		problemErrorLog.setUseParentHandlers(false);
		ehandler.setFormatter(simple);
		problemErrorLog.addHandler(ehandler);
		problemTimingLog.setUseParentHandlers(false);
		// Timing lines are written raw, without timestamps, so callers add their own newlines.
		thandler.setFormatter(new Formatter() {
			public String formatMessage(LogRecord record) {
				return record.getMessage(); // timing messages are written as they are
			}

			public String format(LogRecord record) {	
				return record.getMessage();
			}

		});
		problemTimingLog.addHandler(thandler);
	}

	/**
	 *	It initializes the execution.
	 */
	private void beginExecution() throws Throwable {
		
		ObjectInput oi = null;
		
		try {

			// Logs come first so a failed restore can be written to problemErrorLog.
			initializeLogFiles();
			
			if (persistent) {
				
				File savedExecutionFile = new File(EXECUTION_SAVE_DIRECTORY, executionID + ".in");
				
				try {

					oi = new ObjectInputStream(new BufferedInputStream(new FileInputStream(savedExecutionFile)));
					readExternal(oi);

				} catch (Throwable e) {

					// An unreadable saved state is deleted before the failure is rethrown, so a
					// later restart does not trip over it.
					Util.deleteDirectory(savedExecutionFile);
					Util.printExceptionToLog(problemErrorLog, e);
					throw e;
				}
			}
			
			Vector loaded = loadProblem();
			URL[] urls = (URL[])loaded.get(0);
			byte[] task = (byte[])loaded.get(1);
			byte[] datamanager = (byte[])loaded.get(2);
			Vector classDefinitions = (Vector)loaded.get(3);
			Vector jarDefinitions = (Vector)loaded.get(4);

			if (persistent) {

				// The loader reads its state from the same stream right after readExternal. The
				// stores are rebuilt from disk and pruned of received units and of IDs above the
				// restored unitCounter.
				problemLoader = new ProblemLoader(datamanager, oi, systemLog, urls, WORK_DIRECTORY);
				pending = new PendingStore(new File(EXECUTION_DIRECTORY, PENDING), errorLog);
				pending.removeAllUnits(receivedUnits);
				pending.removeAllUnitsMoreThan(unitCounter);
				expired = new ExpiredStore(new File(EXECUTION_DIRECTORY, EXPIRED), errorLog);
				expired.removeAllUnits(receivedUnits);
				expired.removeAllUnitsMoreThan(unitCounter);

				writeInformationToLogsFiles(true);

			} else {

				// A new execution loads the task and data manager classes from the bytes gathered
				// by loadProblem.
				problemLoader = new ProblemLoader(systemLog, urls, WORK_DIRECTORY);
				loadTask(task);
				loadDataManager(datamanager);
				
				writeInformationToLogsFiles(false);
			}

			// The attends marker file carries requestLocal across restarts.
			if (persistent) requestLocal = ATTENDS_FILE.exists();
			else requestLocal = false;
			
			algorithm = new Vector();
			algorithm.add(0, task);
			algorithm.add(1, classDefinitions);
			algorithm.add(2, jarDefinitions);
			algorithm.add(3, Long.toString(executionID).getBytes());

			systemLog.info("Success! Execution fully added to system");
		
		} catch (Throwable e) {

			// On failure, resources and problem logs are closed before the error goes back to
			// run().
			closeAllResources();
			throw e;
			
		} finally {
			
			// Closed after the loader has finished reading its part of the stream.
			if (oi != null) oi.close();
		}
	}

	

	/**
	 * @return Vector, that contains all the loaded problem (in bytes) for the execution
	 */
	private Vector loadProblem() {
		
		// Expected layout: PROBLEM_DIRECTORY/<problem>/classes holds the jars, and a fixed
		// subdirectory of classes holds the problem's .class files and info.inp.
		File problemDirectory = new File(PROBLEM_DIRECTORY, problem);
		File classesDir = new File(problemDirectory, "classes");
		File garmetixDir = new File(classesDir, Util.GARMETIX_DEV_DIR);

		class FileNameFilter implements FilenameFilter {

			private String ext;

			public FileNameFilter(String ext) { this.ext = ext; }
			public boolean accept(File dir, String name) {
				// Matches an all-lowercase or all-uppercase extension, so a.jar and A.JAR pass but
				// a.Jar does not.
				return name.endsWith(ext.toLowerCase()) || name.endsWith(ext.toUpperCase());
			}
		};
		
		File[] jarFiles = classesDir.listFiles(new FileNameFilter(".jar"));
		File[] classFiles = garmetixDir.listFiles(new FileNameFilter(".class"));
		Vector jarDefinitions = new Vector();
		int j = 0;

		// jarDefinitions alternates file name and file bytes: name0, bytes0, name1, bytes1.
		for (int i = 0; i < jarFiles.length; i++) {

			jarDefinitions.add(j, jarFiles[i].getName());
			jarDefinitions.add(j + 1, Util.readFile(jarFiles[i]));

			j += 2;
		}
		
		// Index 0 is the classes folder, 1 is the class subfolder, and jar i sits at i+2, since
		// (j1+2)/2 for j1 = 2, 4, 6 gives 2, 3, 4.
		URL[] urls = new URL[jarFiles.length + 2];
		
		try {
		
			urls[0] = classesDir.toURI().toURL();
			urls[1] = garmetixDir.toURI().toURL();
			Util.addURLToClassPath(urls[0]);
			Util.addURLToClassPath(urls[1]);
			
			for (int i = 0, j1 = 2; i < jarFiles.length; i++, j1 += 2) {
		
				urls[(j1 + 2) / 2] = jarFiles[i].toURI().toURL();
				Util.addURLToClassPath(urls[(j1 + 2) / 2]);
			}
			
		} catch (Throwable e) {
			
			Util.printExceptionToLog(errorLog, e);
		}
		
		// The first line of info.inp names the task class file and the second the data manager
		// class file; both are compared with file names below.
		StringTokenizer stk = new StringTokenizer(new String(Util.readFile(new File(garmetixDir, "info.inp"))), "\n");
		String taskName = stk.nextToken();
		String datamanagerName = stk.nextToken();
		Vector classDefinitions = new Vector();
		
		for (int i = 0, j1 = 0; i < classFiles.length; i++) {
			
			File file = classFiles[i]; //get all the .class of the problem

			// The task and data manager classes are excluded here because they are returned
			// separately.
			if (!file.getName().equals(taskName) && !file.getName().equals(datamanagerName)) { //extract all those that are from our problem (different from task and datamanager)

				byte[] bytes = Util.readFile(file);

				try {

					class Load extends ClassLoader { // to load bytes as bytecode
						
						Class defineClass(byte[] bytes) {
							
							return super.defineClass(null, bytes, 0, bytes.length);
						}
					}

					// Each class is defined in a throwaway loader just to read its directly
					// declared interfaces. If definition fails, the error is logged and the class
					// is kept.
					Class[] classes = (new Load()).defineClass(bytes).getInterfaces();
					
					for (Class iface : classes) {
						
						// Classes implementing IClientValidator directly are left out of the
						// definitions sent with the algorithm.
						if (iface.equals(IClientValidator.class)) { // classes implementing IClientValidator are left out

							bytes = null;
							break;
						}
					}

				} catch (Throwable e) {
					
					Util.printExceptionToLog(errorLog, e);
				}

				if (bytes != null) {
					
					// classDefinitions alternates file name and bytes, like jarDefinitions.
					classDefinitions.add(j1, file.getName());
					classDefinitions.add(j1 + 1, bytes);
					j1 += 2;
				}
			}
		}
		
		// beginExecution reads this vector by position: URLs, task bytes, data manager bytes,
		// class definitions, jar definitions.
		Vector vector = new Vector();
		vector.add(urls);
		vector.add(Util.readFile(new File(garmetixDir, taskName)));
		vector.add(Util.readFile(new File(garmetixDir, datamanagerName)));
		vector.add(classDefinitions);
		vector.add(jarDefinitions);
		
		return vector;
	}
	

	/**
	 * Logs to the problem's error log and rethrows, so beginExecution fails and closes resources.
	 */
	private void loadTask(byte[] taskBytes) throws Throwable {

		try {

			problemLoader.loadTask(taskBytes);
		
		} catch (Throwable e) {
			
			Util.printExceptionToLog(problemErrorLog, e);
			throw e;
		}
	}
	

	/**
	 * Same pattern as loadTask, for the data manager bytes.
	 */
	private void loadDataManager(byte[] dataManagerBytes) throws Throwable {
		
		try {

			problemLoader.loadDataManager(dataManagerBytes);
		
		} catch (Throwable e) {
			
			Util.printExceptionToLog(problemErrorLog, e);
			throw e;
		}
	}
	

	private void writeInformationToLogsFiles(boolean restarted) {
		
		String restartedMessage = "*****************   The execution was restarted  *****************";
		
		if (restarted) problemLog.info(restartedMessage);
		problemLog.info("Task: " + problemLoader.getTaskName());
		problemLog.info("DataManager: " + problemLoader.getDataManagerName());
		problemLog.info("User: " + nick);
		problemLog.info("ID: " + executionID);
		problemLog.info("Unit Time set to: " + unitTime + " minutes");
		
		if (restarted) problemTimingLog.info("\n" + restartedMessage + "\n");
		problemTimingLog.info(("UnitID\tNetwork Time\tProcessing Time\n"));
		
		// On restart, each already received unit is listed with its 1-based position in
		// receivedUnits.
		if (restarted) for (int i=0; i<receivedUnits.size(); i++) problemTimingLog.info(receivedUnits.get(i) + "\t(see line " + (i+1) + ")\n");
	}

	
	/**
	 * Moves the expired pending units to the expired list.
	 */
	private void expiredPendingUnits() {
		
		// null is passed while generation keeps succeeding; after MAX_AMOUNT_TIMES_NULL
		// consecutive failures, the current unit time in milliseconds is passed instead.
		Vector<File> expiredUnits = pending.getExpired(amountTimesNull < MAX_AMOUNT_TIMES_NULL ? null : Long.valueOf(getUnitTimeInMillis()));
		
		for (int i = 0; i < expiredUnits.size(); i++) {
			
			File unit = expiredUnits.get(i);
			// The unit ID is the first underscore-separated token of the file name.
			Long uid = Long.parseLong(new StringTokenizer(unit.getName(), "_").nextToken());
			
			// Only existing files of issued, unreceived units are kept. Others are removed, and i
			// is stepped back so the element that shifts into this slot is not skipped.
			if (unit.isFile() && uid <= unitCounter && !receivedUnits.contains(uid)) {
				
				// A unit over its expiry limit stops the execution, and nothing is moved.
				if (stoppedExecutionByExpiredPendingUnit(unit, "expiredPendingUnits()")) {
					
					expiredUnits.removeAllElements();
					expiredUnits = null;
					return;
				}
				
			} else expiredUnits.remove(i--);
			
			// Clients attending this unit are released, whether the entry was kept or dropped.
			for (Resource resource : clientsControl.values()) {
				
				if (resource.getUnitAttends() == uid.longValue()) {
				
					resource.setUnitAttends(0);
				}
			}
		}
		
		systemLog.info("Server timeout occurred: " + expiredUnits.size() + " data units moved to expired list");
		// The surviving units are moved to the expired store in one call.
		if (expiredUnits.size() > 0) expired.addExpiredUnits(expiredUnits);
		expiredUnits = null;
	}
	

	private long getUnitTimeInMillis() {
		
		// For example, 30 minutes gives 1,800,000 ms.
		return unitTime * 60000;
	}

	
	/**
	 *  Makes the current thread wait until it is notified or the timeout elapses.
	 */
	private void goAsleep() {
		
		try {
			
			synchronized(this) {
		
				// A notify from stopExecution ends the wait early so run() reacts to the stop at
				// once.
				wait(TIMEOUT);
			}
			
		} catch(Exception e) {
			
			Util.printExceptionToLog(errorLog, e);
		}
	}
	

	/**
	 * @param boolean requestSystemRemote
	 */
	private void setRequestLocal(boolean requestSystemRemote) {
		
		// Only requests that are not system-remote count as local; the marker file lets a
		// persistent restart restore requestLocal.
		if (!requestSystemRemote) {
			
			synchronized(ATTENDS_FILE) {
			
				if (!ATTENDS_FILE.exists()) {
				
					try {
					
						ATTENDS_FILE.createNewFile();
					
					} catch (IOException e) {
					
						Util.printExceptionToLog(errorLog, e);
					}
				}				
			}

			requestLocal = true;
		}
	}


	/**
	 * @param String error
	 * @param String origin
	 */
	private void logDataManagerError(String error, String origin) {

		// When a cause chain is present, only the part from "Caused by:" onward is kept, to
		// shorten the entry.
		int index = error.indexOf("Caused by:");
		
		if (index != -1)	problemErrorLog.warning("DataManager error\n" + error.substring(index) + "  " + origin);
		else problemErrorLog.warning("DataManager error " + origin + " : " + error);
		
		error = null;
		origin = null;
	}


	/**
	 * @param File unit
	 * @param String fromMethod
	 */
	private boolean stoppedExecutionByExpiredPendingUnit(File unit, String fromMethod) {
	
		StringTokenizer stk = new StringTokenizer(unit.getName(), "_");
		
		try {
			
			Long uid = Long.parseLong(stk.nextToken());
			stk.nextToken();
			stk.nextToken();
			stk.nextToken();
			// The fifth name token is the expiry count, plus one for this expiry. For example, a
			// name recording 5 expiries with allowExpired 5 gives 6 and stops the execution.
			int expiredTimes = Integer.parseInt(stk.nextToken()) + 1;
			
			if (expiredTimes > allowExpired && allowExpired != -1) {
				
				errorLog.severe("Invoked from method " + fromMethod + "\t\tStopping execution from system - unit expired " + expiredTimes + " times. ExecutionID: " + executionID + ". UnitID: " + uid);
				problemErrorLog.severe("Execution Error. Error: Unit expired " + expiredTimes + " times. ExecutionID: " + executionID + ". UnitID: " + uid);				
				stopExecution(MODE_EXECUTION_STOPPED_ERROR);

				return true;
			} 

		} catch (NumberFormatException nfe) {
			
			// A malformed name does not stop the execution.
			errorLog.warning("Failed to extract expired times info from unit");
		}
		
		return false;
	}
	

	/**
	 * @param char mode
	 */
	private synchronized int stopExecution(char mode) {
		
		int value = -1;

		// Repeated calls after the first do nothing and return -1.
		if (!executionFinished) {
			
			value = 0;
			DirectoryOperator finalizer = null;
			String executionID = Long.toString(this.executionID);

			if (mode != MODELESS) { // MODELESS == 'N'

				if (!executionStarted && mode == MODE_EXECUTION_STOPPED_USER) mode = MODELESS;
				else if (mode != MODE_EXECUTION_STOPPED_ERROR) {

					// Retries across Root Server failures; each failure waits in
					// tryRootServerCommunicationFailed, releasing this object's lock, until
					// notified.
					while (true) {

						try {

							// A user stop is zipped without asking. A successful result is zipped
							// only if the Root Server accepts the end notification, otherwise it
							// becomes a delete. An error stop is zipped without notifying.
							if (mode == MODE_EXECUTION_STOPPED_USER ||
									rootServer.notifyEndedExecution(Server.SERVER_IP, this.executionID, getExecutionInformation()))
								finalizer = new ExecutionFinalizerAndZipper(STATE_NOTIFY_ENDED_EXECUTION, executionID, mode, this, WORK_DIRECTORY, EXECUTION_DIRECTORY);
							else mode = MODELESS;

							break;

						} catch (RemoteException re) {

							tryRootServerCommunicationFailed(re);
						}
					}

				} else finalizer = new ExecutionFinalizerAndZipper(STATE_NOTIFY_ENDED_EXECUTION, executionID, mode, this, WORK_DIRECTORY, EXECUTION_DIRECTORY);
			}

			if (mode == MODELESS) {

				value = 1;
				finalizer = new ExecutionFinalizerAndDeleter(STATE_NOTIFY_ENDED_EXECUTION, executionID, this, EXECUTION_DIRECTORY);
			
			} else if (mode == MODE_EXECUTION_STOPPED_ERROR)
				errorLog.warning("Stopping execution " + executionID + " with mode " + mode);

			// Recorded for run(), which uses it to name and upload the solution.
			this.mode = mode;
			// Set after getExecutionInformation above, so that call still collected status and
			// errors.
			executionFinished = true;
			ATTENDS_FILE.delete();
			filesServer.stopDownloads(this.executionID);
			setCurrentState(STATE_STOPPED_EXECUTION);

			// Wakes the run thread from goAsleep or another wait so it sees
			// STATE_STOPPED_EXECUTION.
			notify();

			// The finalizer runs at normal priority, below this thread's priority.
			finalizer.setPriority(Thread.NORM_PRIORITY);
			finalizer.start();

			systemLog.info("Stopping execution " + executionID + " with mode " + mode);
		}

		return value;
	}


	/**
	 * Drops the Root Server connection, asks the Scheduler to reset it and waits until this thread is notified.
	 * 
	 * @param e
	 */
	private void tryRootServerCommunicationFailed(Throwable e) {
		
		// Clearing the field makes run() keep taking this path until setRootServer supplies a new
		// connection.
		rootServer = null;
		scheduler.setResetRootServerConnection();
		
		Util.printExceptionToLog(errorLog, "Execution " + executionID + " --> the communication with the root server is unsuccessful", e);

		synchronized(this) {
			
			try {
				
				// Blocks until another thread notifies this object, presumably after the Scheduler
				// resets the connection.
				wait();
			
			} catch (InterruptedException ie) {
				
				Util.printExceptionToLog(errorLog, ie);
			}
		}
	}

	
	/**
	 * @param File file
	 */
	private Object[] readUnitAndValidatorFromFile(File file) throws Throwable {
		
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
		
		try {
			
			// Reads the layout that the stores write: a serialized validator, a boxed length, then
			// that many raw bytes.
			IClientValidator validator = (IClientValidator)ois.readObject();
			byte[] dataUnit = new byte[(Integer)ois.readObject()];
			ois.readFully(dataUnit);
			
			return new Object[] {validator, dataUnit};
			
		} finally {
			
			ois.close();
		}
	}
	
}
