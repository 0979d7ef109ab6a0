/*
 * Carries an ended execution's pending unit count, result count, average processing time, status
 * and errors to the root server, through the notifyEndedExecution overload that takes it. The
 * constructor sets each field once, and the class only reads them afterwards.
 */
package garmetix.da.execution;

import java.io.Serializable;

/**
 * State of an execution sent to the root server when it ends.
 */
public class ExecutionInformation implements Serializable {

	private static final long serialVersionUID = -4419573026311052530L;

	private long pendingUnits;
	private long results;
	private long avgProcessingTime;
	private String status;
	/**
	 * Status and errors travel here as plain strings, while getExecutionStatus and
	 * getExecutionErrors return bytes.
	 */
	private String errors;

	public ExecutionInformation(long pendingUnits, long results, long avgProcessingTime, String status, String errors) {
		this.pendingUnits = pendingUnits;
		this.results = results;
		this.avgProcessingTime = avgProcessingTime;
		this.status = status;
		this.errors = errors;
	}

	public long getPendingUnits() {
		return pendingUnits;
	}

	public long getResults() {
		return results;
	}

	public long getAvgProcessingTime() {
		return avgProcessingTime;
	}

	public String getStatus() {
		return status;
	}

	public String getErrors() {
		return errors;
	}
}
