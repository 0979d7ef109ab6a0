/*
 * Scheduler contract: register, remove and charge time to executions, then read their order.
 */
package garmetix.requestserver.scheduling;

public interface SchedulingExecution
{

	void addExecution(long ID, int priority);

	void removeExecution(long executionID);

	void update(long id, long timeRunning);

	Long[] nextExecutionsAttends();

}
