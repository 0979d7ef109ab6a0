package garmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import garmetix.da.execution.Execution;
import garmetix.da.iprange.AddressRange;
import garmetix.da.iprange.IPRange;
import garmetix.da.requestserver.RequestServer;
import garmetix.da.requestserver.RequestServerState;
import garmetix.stubs.RootServer;
import garmetix.util.Compressor;

public class CollaborationTest {

	static final String OF_A = "127.0.0.2", OF_B = "127.0.0.3";

	File folder;
	RootServer root;
	ServerProcess a, b;

	ServerProcess start(int rootPort) throws Exception {
		ServerProcess server = new ServerProcess(rootPort, Map.of());
		assertNull(server.start());
		ServerProcess.from("127.0.0.1");
		// The loopback range allows every 127.x.y.z client, so the test's client addresses get
		// units with no further setup.
		server.request.addIPRange(null, new IPRange("loopback", new AddressRange("127.0.0.0", "127.255.255.255"), true));
		return server;
	}

	static Execution execution(long id) {
		return new Execution(id, Execution.Priority.NORMAL, "user", "group", TestProblem.NAME);
	}

	/**
	 * The bean XML of the rmi_client on rmiPort, as Server.initializeCommunicationInfo writes it.
	 */
	static String clientConnection(int rmiPort) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" \"http://www.springframework.org/dtd/spring-beans.dtd\">\n"
				+ "<beans>\n\t\t<bean id=\"xml\" class=\"org.springframework.remoting.rmi.RmiProxyFactoryBean\">\n"
				+ "\t\t\t\t<property name=\"serviceUrl\" value=\"rmi://127.0.0.1:" + rmiPort + "/rmi_client\"/>\n"
				+ "\t\t\t\t<property name=\"serviceInterface\" value=\"garmetix.communication.ClientCommunication\"/>\n"
				+ "\t\t</bean>\n</beans>\n";
	}

	/**
	 * Asks the server as the client at ip until a unit comes.
	 */
	static Vector unit(ServerProcess server, String ip) throws Exception {
		Vector[] unit = new Vector[1];
		// A one-element answer carries no unit, so the call is repeated for up to 30 seconds until
		// a longer answer comes. The one-slot array lets the lambda keep the last answer.
		ServerProcess.await(30, () -> (unit[0] = server.work(ip, 100, 128)).size() > 1);
		return unit[0];
	}

	static String status(ServerProcess server, long id) throws Exception {
		ServerProcess.from("127.0.0.1");
		return Compressor.decompress(server.request.getExecutionStatus(id, Locale.ENGLISH)).toString();
	}

	@After
	public void stop() throws Exception {
		// The nested finally blocks stop b, then a, then the root, even when an earlier stop
		// throws.
		try {
			if (b != null)
				b.stop();
		} finally {
			try {
				if (a != null)
					a.stop();
			} finally {
				if (root != null)
					root.stop();
			}
		}
	}

	@Test
	public void bHelpsAWithItsExecution() throws Exception {
		folder = Files.createTempDirectory("root").toFile();
		int rootPort = ServerProcess.freePort();
		root = ServerProcess.root(folder, rootPort, false);
		a = start(rootPort);
		b = start(rootPort);
		TestProblem.ship(folder, 7);
		assertTrue(a.request.addExecution(execution(7)));

		// a connection to a port where nothing listens is refused and leaves B idle
		assertFalse(b.request.addCollaboration(new RequestServer("127.0.0.1", clientConnection(ServerProcess.freePort())),
				execution(7)));
		Thread.sleep(1000); // time for a download of the execution, had one gone on
		// The information of an idle server holds only the IDLE state.
		assertArrayEquals(new Object[] { RequestServerState.IDLE }, b.request.getExecutionsInformation());
		assertTrue(b.request.addCollaboration(new RequestServer("127.0.0.1", clientConnection(a.rmiPort)), execution(7)));
		// The accepted connection is stored in b's communication folder as a file named after a's
		// address.
		assertTrue(new File(b.file("communication request servers"), "127.0.0.1.xml").exists());
		Vector unit = unit(b, OF_B);
		assertEquals(7L, unit.get(3));
		Vector algorithm = b.client.getAlgorithm(OF_B, 7L);
		assertTrue(((byte[]) algorithm.get(0)).length > 0);
		// Element 3 of the algorithm answer is the execution id as text.
		assertEquals("7", new String((byte[]) algorithm.get(3)));
		ServerProcess.from("127.0.0.1");
		// While helping, the information holds the HELPING state followed by the helped server's
		// address.
		assertArrayEquals(new Object[] { RequestServerState.HELPING, "127.0.0.1" }, b.request.getExecutionsInformation());

		b.answer(OF_B, unit, 1000);
		// The results that b received reach a, whose status then counts them.
		ServerProcess.await(30, () -> status(a, 7).contains("Summed 10 of 40"));

		b.request.stopCollaboration();
		// After stopCollaboration, b hands out no unit on any request, while a still serves units
		// of execution 7.
		for (int i = 0; i < 3; i++)
			assertEquals(1, b.work(OF_B, 100, 128).size());
		ServerProcess.from("127.0.0.1");
		assertArrayEquals(new Object[] { RequestServerState.IDLE }, b.request.getExecutionsInformation());
		assertEquals(7L, unit(a, OF_A).get(3));

		TestProblem.ship(folder, 8);
		ServerProcess.from("127.0.0.1");
		assertTrue(b.request.addExecution(execution(8)));
		// Once b runs its own execution 8, it refuses to help with a's execution 7 again.
		assertFalse(b.request.addCollaboration(new RequestServer("127.0.0.1", clientConnection(a.rmiPort)), execution(7)));
	}
}
