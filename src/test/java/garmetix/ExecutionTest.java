package garmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;

import garmetix.da.execution.Execution;
import garmetix.da.iprange.AddressRange;
import garmetix.da.iprange.IPRange;
import garmetix.stubs.RootServer;

public class ExecutionTest {

	static final String A = "127.0.0.2", B = "127.0.0.3";

	File folder;
	RootServer root;
	ServerProcess server;

	/**
	 * Starts the stand-in and a server with these settings, and ships the test problem as
	 * execution id.
	 */
	void start(Map<String, String> settings, long... ids) throws Exception {
		folder = Files.createTempDirectory("root").toFile();
		int rootPort = ServerProcess.freePort();
		root = ServerProcess.root(folder, rootPort, false);
		server = new ServerProcess(rootPort, settings);
		assertNull(server.start());
		ServerProcess.await(30, () -> root.calls.contains("notifyRequestServer 127.0.0.1"));
		server.request.addIPRange(null, new IPRange("loopback", new AddressRange("127.0.0.0", "127.255.255.255"), true));
		for (long id : ids) {
			TestProblem.ship(folder, id);
			ServerProcess.from("127.0.0.1");
			assertTrue(server.request.addExecution(new Execution(id, Execution.Priority.NORMAL, "user", "group",
					TestProblem.NAME)));
		}
	}

	/**
	 * Asks as the client at ip until a unit comes.
	 */
	Vector unit(String ip) throws Exception {
		Vector[] unit = new Vector[1];
		ServerProcess.await(30, () -> (unit[0] = server.work(ip, 100, 128)).size() > 1);
		return unit[0];
	}

	byte[] solution(String name) throws Exception {
		File zip = new File(folder, "solutions/" + name + ".zip.part");
		ServerProcess.await(30, zip::exists);
		ServerProcess.await(30, () -> root.calls.stream().anyMatch(call -> call.endsWith(" " + name.charAt(0))));
		try (ZipFile solution = new ZipFile(zip)) {
			return solution.getInputStream(solution.getEntry("sum.txt")).readAllBytes();
		}
	}

	@After
	public void stop() throws Exception {
		if (server != null)
			server.stop();
		if (root != null)
			root.stop();
	}

	@Test
	public void theWholeWay() throws Exception {
		start(Map.of(), 7);
		Vector first = unit(A), second = unit(B);
		assertEquals(7L, first.get(3));
		assertFalse(first.get(2).equals(second.get(2)));
		Vector algorithm = server.client.getAlgorithm(A, 7L);
		assertTrue(((byte[]) algorithm.get(0)).length > 0);
		assertEquals("7", new String((byte[]) algorithm.get(3)));

		server.answer(A, first, 1000);
		server.answer(B, second, 1000);
		server.answer(A, unit(A), 1000);
		server.answer(B, unit(B), 1000);
		assertEquals("820", new String(solution("R7")));
		assertTrue(root.calls.contains("notifyEndedExecution 127.0.0.1 7 results=4 pendingUnits=0"));
		ServerProcess.await(30, () -> !server.file("executions/7").exists());
	}
}
