/*
 * Checks that an execution no client ever asks work of is reported to the root server and its
 * directory then deleted.
 */
package garmetix;

import java.util.Map;

import org.junit.Test;

public class NotAttendedTest extends ExecutionFixture {

	@Test
	public void anExecutionNoClientAttendsIsReportedAndRemoved() throws Exception {
		// reported after six timeouts of a minute
		start(Map.of("requestserver.timeout", "1"), 22);
		// 450 seconds leaves ninety beyond the six one-minute timeouts (360 s).
		ServerProcess.await(450, () -> root.calls.contains("notifyNotAttendsExecution 127.0.0.1 22"));
		ServerProcess.await(30, () -> !server.file("executions/22").exists());
	}
}
