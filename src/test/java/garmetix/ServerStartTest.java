package garmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import garmetix.idle.metrics.MetricBounds;
import garmetix.stubs.RootServer;

public class ServerStartTest {

	@Test
	public void startsNotifiesTheRootServerAndAnswers() throws Exception {
		int rootPort = ServerProcess.freePort();
		RootServer root = ServerProcess.root(Files.createTempDirectory("root").toFile(), rootPort, false);
		ServerProcess server = new ServerProcess(rootPort, Map.of());
		try {
			// Null means the process logged its initialization and is still alive; an Integer
			// would be its exit value.
			assertNull(server.start());
			assertTrue(server.log("system0.log").trim().endsWith("Completed Request Server Initialization  ******"));
			ServerProcess.await(30, () -> root.calls.contains("notifyRequestServer 127.0.0.1"));
			assertTrue(server.client.isConnected());
			MetricBounds bounds = server.client.getMetricBounds();
			assertEquals(80, bounds.getCpuIdlePercBound(), 0);
			assertEquals(5, bounds.getKeyboardMouseIdleTimeBound(), 0);
			assertEquals(70, bounds.getMainMemoryUseBound(), 0);
			assertEquals(50, bounds.getSwapMemoryBound(), 0);
			assertTrue(server.request.isConnected());
		} finally {
			server.stop();
			root.stop();
		}
	}

	@Test
	public void aWrongSettingEndsTheStart() throws Exception {
		ServerProcess server = new ServerProcess(ServerProcess.freePort(), Map.of("requestserver.unit.optimal", "ten"));
		// The non-numeric value ends the process, so start returns its exit status, here 0,
		// instead of null.
		assertEquals(Integer.valueOf(0), server.start());
		assertTrue(server.log("stderror.log").contains("Could not read requestserver.unit.optimal"));
	}
}
