package garmetix;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;

import garmetix.da.execution.Execution;
import garmetix.da.iprange.AddressRange;
import garmetix.da.iprange.IPRange;
import garmetix.stubs.RootServer;

/**
 * A stand-in root server and a request server with the test problem shipped as executions, and
 * the clients' calls the execution tests make.
 */
public abstract class ExecutionFixture {

	static final String A = "127.0.0.2", B = "127.0.0.3";

	File folder;
	/** Whether the stand-in serves implicit FTPS instead of FTP. */
	boolean ftps;
	RootServer root;
	ServerProcess server;

	/**
	 * Starts the stand-in and a server with these settings, ships the test problem as the
	 * executions ids, then adds them back to back.
	 */
	void start(Map<String, String> settings, long... ids) throws Exception {
		folder = Files.createTempDirectory("root").toFile();
		int rootPort = ServerProcess.freePort();
		root = ServerProcess.root(folder, rootPort, ftps);
		server = new ServerProcess(rootPort, settings);
		assertNull(server.start());
		ServerProcess.await(30, () -> root.calls.contains("notifyRequestServer 127.0.0.1"));
		server.request.addIPRange(null, new IPRange("loopback", new AddressRange("127.0.0.0", "127.255.255.255"), true));
		for (long id : ids)
			TestProblem.ship(folder, id);
		for (long id : ids) {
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

	void called(String call) throws Exception {
		ServerProcess.await(30, () -> root.calls.contains(call));
	}

	/**
	 * Waits for the solution R7, K7, E7... and the root server's notification of it.
	 * 
	 * @return its sum.txt
	 */
	byte[] solution(String name) throws Exception {
		File zip = new File(folder, "solutions/" + name + ".zip.part");
		ServerProcess.await(30, zip::exists);
		called("notifyEndedExecution 127.0.0.1 " + name.substring(1) + " " + name.charAt(0));
		try (ZipFile solution = new ZipFile(zip)) {
			ZipEntry sum = solution.getEntry("sum.txt");
			return sum == null ? null : solution.getInputStream(sum).readAllBytes();
		}
	}

	@After
	public void stop() throws Exception {
		if (server != null)
			server.stop();
		if (root != null)
			root.stop();
	}
}
