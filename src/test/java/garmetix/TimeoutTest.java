package garmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/**
 * What happens at the executions' timeouts, here one minute, the shortest the settings take.
 */
public class TimeoutTest extends ExecutionFixture {

	@Test
	public void unitsPastTheirTimeGoToTheNextClientThatFits() throws Exception {
		start(Map.of("requestserver.timeout", "1", "requestserver.unit.optimal", "0"), 20);
		// three results under a minute set the unit time to a minute, the shortest
		for (int i = 0; i < 3; i++)
			server.answer(A, unit(A), 1000);
		Vector held = unit(A);
		assertEquals(60000L, held.get(4));
		ServerProcess.await(200, () -> server.file("executions/20/expired").list().length == 1);
		assertEquals(1, server.work("127.0.0.4", 30, 128).size());
		Vector unit = unit(B);
		assertEquals(held.get(2), unit.get(2));
		server.answer(B, unit, 1000);
		assertEquals("820", new String(solution("R20")));
	}

	@Test
	public void aRestartedServerGoesOnWithTheSavedExecution() throws Exception {
		start(Map.of("requestserver.timeout", "1"), 21);
		Vector first = unit(A);
		server.answer(A, first, 1000);
		Vector held = unit(A);
		ServerProcess.await(100, () -> server.file("executions/21/saved/21.in").exists());
		server.stop();
		assertNull(server.start());
		// asking again, A gives up the unit it held, which goes to B
		Vector next = unit(A);
		assertEquals(3L, next.get(2));
		// a result repeated after the restart is left out; the execution goes on
		server.answer(A, first, 1000);
		Vector again = unit(B);
		assertEquals(held.get(2), again.get(2));
		server.answer(A, next, 1000);
		server.answer(B, again, 1000);
		server.answer(A, unit(A), 1000);
		assertEquals("820", new String(solution("R21")));
	}
}
