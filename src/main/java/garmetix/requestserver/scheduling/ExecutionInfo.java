/*
 * Holds the per-execution state that EMWAScheduler reads and rewrites. The ID and priority are
 * fixed at construction. Each update adds processing time and replaces the smoothed value, and
 * sorting then orders entries by that value.
 */
package garmetix.requestserver.scheduling;

class ExecutionInfo
{

	private long ID;
	private long totalProcessing;
	private int priority;
	private double value;

	ExecutionInfo(long id, int priority)
	{
		this.ID = id;
		this.priority = priority;

		// Both start at zero, so a new entry enters the average with no history and no time
		// charged.
		this.value          = 0.0D;
		this.totalProcessing = 0L;
	}

	public long getID() { return this.ID; }

	/**
	 * @return total processing time accumulated by the execution.
	 */
	public long getTotalTimeProcessing() { return this.totalProcessing; }
	public void addTotalTimeProcessing(long time) { this.totalProcessing += time; }

	/**
	 * @return priority of current execution.
	 */
	public long getPriority() { return this.priority; }

	/**
	 * @return EWMA value
	 */
	public double getValue() { return this.value; }
	public void setValue(double newValue) { this.value = newValue; }

	@Override
	public boolean equals(Object other)
	{
		// Equality looks only at the ID, so two entries with different priorities but the same ID
		// are equal.
		return (this.ID == ((ExecutionInfo) other).ID);
	}

}
