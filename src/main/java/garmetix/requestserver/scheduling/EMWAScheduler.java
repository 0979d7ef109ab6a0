package garmetix.requestserver.scheduling;

import java.util.Vector;

/**
 * Orders the executions by an exponential moving average.
 *
 * Each execution i has a priority value Pi and the total processing
 * time ai it has received. The value Vi of every execution is initialised
 * to 0, and on every update it follows the equation:
 * Vi = 0.4 * li + 0.6 * Vi
 *
 * 	Where:
 * 	li = [Pi / sum of the priorities of all executions]
 * 	     - [ai / sum of the processing times of all executions]
 *
 */
class EMWAScheduler implements SchedulingExecution
{

	/**
	 * Weight of the newest sample; the previous value keeps 1 - 0.4 = 0.6. Example: old value 0
	 * and li 0.25 give 0.4 * 0.25 + 0.6 * 0 = 0.1.
	 */
	private final double SMOOTHING_CONSTANT = 0.4;
	private Vector<ExecutionInfo> executions;

	public EMWAScheduler()
	{
		this.executions = new Vector<ExecutionInfo>();
	}

	/**
	 * Add new execution to the scheduler.
	 */
	@Override
	public synchronized void addExecution(long ID, int priority)
	{
		this.executions.add(new ExecutionInfo(ID, priority));
	}

	@Override
	public synchronized void removeExecution(long executionID)
	{
		for (int i = 0; i < this.executions.size(); i++)
		{
			ExecutionInfo execution = this.executions.get(i);

			if (execution.getID() == executionID)
			{
				// Only the first execution with a matching ID is removed; an unknown ID leaves the
				// list unchanged.
				this.executions.remove(i);
				return;
			}
		}
	}

	/**
	 * Update the execution information of the ID.
	 */
	@Override
	public synchronized void update(long ID, long processingTime)
	{
		// Totals are gathered after the time is added, so every execution's li in the second loop
		// uses the same, current totals.
		long totalProcessing = 0L;
		double totalPriorities = 0.0D;

		//Update the information and calculate the totals.
		for (int i = 0; i < this.executions.size(); i++)
		{
			ExecutionInfo execution = this.executions.get(i);

			if (execution.getID() == ID)
				execution.addTotalTimeProcessing(processingTime);

			totalProcessing = totalProcessing + execution.getTotalTimeProcessing();
			totalPriorities = totalPriorities + execution.getPriority();
		}

		//Update the EMWA value.
		for (int i = 0; i < this.executions.size(); i++)
		{
			ExecutionInfo execution = this.executions.get(i);

			double oldValue = execution.getValue();
			// Adding 0.0D makes the division below floating point instead of long division.
			double currentProcTime = 0.0D + execution.getTotalTimeProcessing();
			// Example: priorities 2 and 2 with times 30 and 10 give li = 0.5 - 0.75 = -0.25 and
			// 0.5 - 0.25 = 0.25, so the execution that got less time rises.
			double currentValue = (execution.getPriority() / totalPriorities)
					      - (currentProcTime / totalProcessing);
			double newValue = SMOOTHING_CONSTANT * (currentValue)
					  + (1.0D - SMOOTHING_CONSTANT) * oldValue;

			execution.setValue(newValue);
		}

	}

	/**
	 * Next executions that will attend, in order.
	 */
	@Override
	public synchronized Long[] nextExecutionsAttends()
	{
		Long[] ordered = new Long[this.executions.size()];
		// Sorting reorders the shared list in place, which is why this method is synchronized like
		// update and removeExecution.
		this.sortList();
		for (int i = 0; i < this.executions.size(); i++)
			ordered[i] = this.executions.get(i).getID();

		return ordered;
	}

	/**
	 * Sort the list in descendant order.
	 */
	private void sortList()
	{
		// Bubble sort, highest value first. Equal values put the higher priority first. When value
		// and priority are both equal, the pair swaps on the clock's parity, so the order of such
		// ties is not fixed between calls.
		for (int i = 0; i < this.executions.size(); i++)
		{
			for (int j = (this.executions.size()-1); j > i; j--)
			{
				double jthminus1 = this.executions.get(j-1).getValue();
				double jth       = this.executions.get(j).getValue();

				if (jthminus1 < jth)
				{
					ExecutionInfo p = this.executions.get(j-1);
					ExecutionInfo p1 = this.executions.get(j);
					this.executions.setElementAt(p, j);
					this.executions.setElementAt(p1, j-1);
				}
				else if (jthminus1 == jth)
				{
					long jthminus1Priority = this.executions.get(j-1).getPriority();
					long jthPriority = this.executions.get(j).getPriority();

					if (jthminus1Priority < jthPriority)
					{
						ExecutionInfo p = this.executions.get(j-1);
						ExecutionInfo p1 = this.executions.get(j);
						this.executions.setElementAt(p, j);
						this.executions.setElementAt(p1, j-1);
					}
					else if (jthminus1Priority == jthPriority)
					{
						if (System.currentTimeMillis() % 2 == 0)
						{
							ExecutionInfo p = this.executions.get(j-1);
							ExecutionInfo p1 = this.executions.get(j);
							this.executions.setElementAt(p, j);
							this.executions.setElementAt(p1, j-1);
						}
					}
				}
			}
		}

	}

}
