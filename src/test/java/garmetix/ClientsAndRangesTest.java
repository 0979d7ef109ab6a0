package garmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import garmetix.communication.RequestServerCommunication;
import garmetix.da.client.Client;
import garmetix.da.client.Report;
import garmetix.da.execution.Execution;
import garmetix.da.iprange.AddressRange;
import garmetix.da.iprange.IPRange;
import garmetix.exception.CurrentOperationException;
import garmetix.language.ResourcesUtil;
import garmetix.stubs.RootServer;
import garmetix.util.Compressor;

/**
 * One server, running execution 7 (four units); each test keeps to its own 127.N. addresses.
 */
public class ClientsAndRangesTest {

	static final Locale EN = Locale.ENGLISH;

	static RootServer root;
	static ServerProcess server;
	static RequestServerCommunication request;

	@BeforeClass
	public static void start() throws Exception {
		File folder = Files.createTempDirectory("root").toFile();
		int rootPort = ServerProcess.freePort();
		root = ServerProcess.root(folder, rootPort, false);
		server = new ServerProcess(rootPort, Map.of());
		assertNull(server.start());
		request = server.request;
		ServerProcess.await(30, () -> root.calls.contains("notifyRequestServer 127.0.0.1"));
		TestProblem.ship(folder, 7);
		// from sets the caller address for the calls that follow, so addExecution is made from
		// 127.0.0.1.
		ServerProcess.from("127.0.0.1");
		assertTrue(request.addExecution(new Execution(7, Execution.Priority.NORMAL, "user", "group",
				TestProblem.NAME)));
		// Later tests rely on execution 7 being loaded: the stats test expects "Execution running"
		// to be 7, and the allow test expects a unit of 7.
		ServerProcess.await(30, () -> server.log("system0.log").contains("Execution fully added"));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
		if (root != null)
			root.stop();
	}

	/**
	 * A refused range surfaces as a CurrentOperationException, which assertRefused catches and
	 * checks.
	 */
	static void add(String name, String from, String to, boolean allow) throws Exception {
		request.addIPRange(EN, new IPRange(name, new AddressRange(from, to), allow));
	}

	/**
	 * Looks a range up by its exact bounds; the tests read a null result as the range being gone.
	 */
	static IPRange range(String from, String to) {
		return request.getIPRange(new AddressRange(from, to));
	}

	static Vector<AddressRange> ranges(String from, String to) {
		return new Vector<AddressRange>(List.of(new AddressRange(from, to)));
	}

	/**
	 * The names of the top ranges from prefix on, in the order getAllIPRanges gives.
	 */
	static List<String> roots(String prefix) {
		// Only the ranges that getAllIPRanges returns are filtered, and the tests treat these as
		// the top level: once top is added, a and b are no longer listed.
		return request.getAllIPRanges().stream().filter(range -> range.toString().startsWith(prefix))
				.map(IPRange::getName).collect(Collectors.toList());
	}

	static Set<String> ips(Collection<Client> clients) {
		return clients.stream().map(Client::getIP).collect(Collectors.toSet());
	}

	static void assertRefused(String message, ThrowingRunnable call) {
		// The message must also equal the English resource text, so a refusal for the wrong reason
		// fails the test too.
		assertEquals(message, assertThrows(CurrentOperationException.class, call).getMessage());
	}

	@Test
	public void addNestsRangesInsertsParentsAboveAndPropagatesAllow() throws Exception {
		add("b", "127.1.2.0", "127.1.2.255", true);
		add("a", "127.1.1.0", "127.1.1.255", false);
		add("a1", "127.1.1.16", "127.1.1.31", true);
		IPRange a = range("127.1.1.0", "127.1.1.255");
		assertTrue(a.isAllow()); // an allowed child allows its parent
		assertEquals("a1", a.getSubIPRanges().iterator().next().getName());
		// a is listed before b even though b was added first.
		assertEquals(List.of("a", "b"), roots("127.1."));

		// top spans both a and b, so it is inserted above them and they become its children.
		add("top", "127.1.0.0", "127.1.255.255", false);
		IPRange top = range("127.1.0.0", "127.1.255.255");
		assertEquals(Set.of("a", "b"),
				top.getSubIPRanges().stream().map(IPRange::getName).collect(Collectors.toSet()));
		assertEquals(List.of("top"), roots("127.1."));
		assertFalse(range("127.1.1.16", "127.1.1.31").isAllow()); // a denied parent denies its subtree

		// Allowing top again allows its whole subtree, including a1, which the denied top had
		// turned off.
		request.setAllowIPRange(EN, new AddressRange("127.1.0.0", "127.1.255.255"), true);
		assertTrue(range("127.1.1.16", "127.1.1.31").isAllow());
		assertTrue(range("127.1.2.0", "127.1.2.255").isAllow());
	}

	@Test
	public void rangeMistakesAreRefused() throws Exception {
		add("m", "127.6.0.0", "127.6.0.255", true);
		// The same bounds as m, under a new name and flag, are refused as an existing range; the
		// message names the new name and the bounds.
		assertRefused(ResourcesUtil.getString(EN, "iprange_exist", new String[] { "again", "127.6.0.0 - 127.6.0.255" }),
				() -> add("again", "127.6.0.0", "127.6.0.255", false));
		// This range overlaps the upper half of m without containing m or lying inside it, so it
		// can be neither a child nor a parent and is refused.
		assertRefused(ResourcesUtil.getString(EN, "iprange_not_correct"),
				() -> add("over", "127.6.0.128", "127.6.1.127", true));
		assertRefused(ResourcesUtil.getString(EN, "arguments_invalid"), () -> request.addIPRange(EN, null));
		// The refusals leave the tree as it was: m is still the only top range and is still
		// allowed.
		assertEquals(List.of("m"), roots("127.6."));
		assertTrue(range("127.6.0.0", "127.6.0.255").isAllow());
	}

	@Test
	public void removeHandsClientsToTheParentAndDeniesThemAtTheTop() throws Exception {
		String inner = "127.2.1.5", outer = "127.2.2.5";
		// Both clients ask for work before any range covers them.
		server.work(inner, 100, 128);
		server.work(outer, 100, 128);
		add("outer", "127.2.0.0", "127.2.255.255", true); // a top range takes and allows clients without one
		add("inner", "127.2.1.0", "127.2.1.255", true);
		IPRange range = range("127.2.0.0", "127.2.255.255");
		assertEquals(Set.of(outer), ips(range.getClients()));
		assertEquals(Set.of(inner), ips(range.getSubIPRanges().iterator().next().getClients()));
		assertTrue(request.getClient(inner).isAllow());

		// Removing inner hands its client up to outer and leaves outer with no children.
		request.removeIPRanges(EN, ranges("127.2.1.0", "127.2.1.255"));
		assertNull(range("127.2.1.0", "127.2.1.255"));
		range = range("127.2.0.0", "127.2.255.255");
		assertEquals(Set.of(inner, outer), ips(range.getClients()));
		assertTrue(range.getSubIPRanges().isEmpty());

		// With no range above it, the top range's clients are left without a range and are denied.
		request.removeIPRanges(EN, ranges("127.2.0.0", "127.2.255.255"));
		assertNull(range("127.2.0.0", "127.2.255.255"));
		assertFalse(request.getClient(inner).isAllow());
		assertFalse(request.getClient(outer).isAllow());
	}

	@Test
	public void clientsAreRecordedInTheirRangeListedAndRemoved() throws Exception {
		add("open", "127.3.1.0", "127.3.1.255", true);
		add("closed", "127.3.2.0", "127.3.2.255", false);
		String allowed = "127.3.1.5", denied = "127.3.2.5";
		server.work(allowed, 100, 128);
		// The denied client sends eleven reports, 100 to 110 MFLOPS, spaced 2 ms apart. Only ten
		// come back, and 100 is the one missing.
		for (int mflops = 100; mflops <= 110; mflops++) {
			server.work(denied, mflops, 128);
			Thread.sleep(2);
		}
		Client client = request.getClient(denied);
		assertEquals("uuid-" + denied, client.getClientUUID());
		assertEquals("Linux", client.getOS());
		assertEquals(1, client.getClientVersion());
		assertEquals(Set.of(101, 102, 103, 104, 105, 106, 107, 108, 109, 110),
				client.getReports().stream().map(Report::getCpuMFLOPS).collect(Collectors.toSet()));
		// A client in a denied range is still recorded, with allow off, and is still listed in its
		// range's clients.
		assertFalse(client.isAllow());
		assertEquals(Set.of(denied), ips(range("127.3.2.0", "127.3.2.255").getClients()));
		assertTrue(request.getClient(allowed).isAllow());
		assertEquals(Set.of(allowed), ips(range("127.3.1.0", "127.3.1.255").getClients()));

		assertTrue(ips(request.getAllClients()).containsAll(Set.of(allowed, denied)));
		Set<String> yes = ips(request.getAuthorizedClients()), no = ips(request.getNotAuthorizedClients());
		assertTrue(yes.contains(allowed) && !yes.contains(denied) && no.contains(denied) && !no.contains(allowed));
		// The window is in milliseconds. The last report lies within 60000 ms, but after a 100 ms
		// sleep it is not within 50 ms, which moves the client to the not-reported list.
		assertTrue(ips(request.getReportedClients(60000L)).contains(denied));
		assertFalse(ips(request.getNotReportedClients(60000L)).contains(denied));
		Thread.sleep(100);
		assertFalse(ips(request.getReportedClients(50L)).contains(denied));
		assertTrue(ips(request.getNotReportedClients(50L)).contains(denied));

		// A list that names an unknown client is refused as a whole: the known client in it is
		// kept, as the next line checks.
		assertRefused(ResourcesUtil.getString(EN, "client_not_exist", "127.3.9.9"),
				() -> request.removeClients(EN, new Vector<String>(List.of(allowed, "127.3.9.9"))));
		assertTrue(request.getClient(allowed) != null);
		request.removeClients(EN, new Vector<String>(List.of(allowed, denied)));
		assertNull(request.getClient(allowed));
		assertNull(request.getClient(denied));
	}

	@Test
	public void aClientNotAllowedGetsNoUnitUntilAllowedWithItsRange() throws Exception {
		add("closed", "127.4.0.0", "127.4.255.255", false);
		String ip = "127.4.0.5";
		// A one-element answer carries no unit; the client in the denied range is only recorded.
		assertEquals(1, server.work(ip, 100, 128).size());
		// Allowing the client also allows its denied range, after which the client gets a unit of
		// execution 7, whose id is at index 3.
		request.setAllowClient(EN, ip, true);
		assertTrue(request.getClient(ip).isAllow());
		assertTrue(range("127.4.0.0", "127.4.255.255").isAllow());
		assertEquals(7L, server.work(ip, 100, 128).get(3));
	}

	@Test
	public void clientUpdatesGoToTheCallersRangeUntilCleared() throws Exception {
		// Each update is bound to an address range. The first element of a work answer is the
		// update for the caller's range, or null when no update's range covers the caller.
		request.addClientsUpdate(new Vector<ClientUpdate>(List.of(
				new ClientUpdate(new AddressRange("127.7.0.0", "127.7.0.255"), 3),
				new ClientUpdate(new AddressRange("127.7.1.0", "127.7.1.255"), 4))));
		assertEquals(3, ((ClientUpdate) server.work("127.7.0.5", 100, 128).get(0)).getClientVersion());
		assertEquals(4, ((ClientUpdate) server.work("127.7.1.5", 100, 128).get(0)).getClientVersion());
		assertNull(server.work("127.7.2.5", 100, 128).get(0));
		// An empty list replaces the earlier updates, so after it no caller gets one.
		request.addClientsUpdate(new Vector<ClientUpdate>());
		assertNull(server.work("127.7.0.5", 100, 128).get(0));
	}

	@Test
	public void statsCountClientsUnitsAndExecutions() throws Exception {
		add("stats", "127.5.0.0", "127.5.0.255", true);
		// Counts are compared before and after, since other tests may already have added clients
		// and units to the shared server.
		Map<String, String> before = stats();
		server.work("127.5.0.5", 100, 128); // allowed: takes a unit
		ServerProcess.from("127.5.1.5");
		server.client.getDataUnit(1, "uuid-windows", ServerProcess.clientProperties("Windows 10", 100, 128));
		Map<String, String> after = stats();
		for (String line : new String[] { "Clients", "Linux clients", "Windows clients", "Pending units" })
			assertEquals(line, Integer.parseInt(before.get(line)) + (line.equals("Clients") ? 2 : 1),
					Integer.parseInt(after.get(line)));
		assertEquals("0", after.get("Expired units"));
		assertEquals("7", after.get("Execution running"));
	}

	/**
	 * The stats lines as label: value.
	 */
	static Map<String, String> stats() {
		Map<String, String> values = new HashMap<String, String>();
		// The stats come as a compressed Vector of text lines. Each line is trimmed and split at
		// its last ": ", so " Pending units: 3" gives the label Pending units and the value 3;
		// lines without ": " are skipped.
		for (Object line : (Vector) Compressor.decompress(request.getRequestServerStats(EN))) {
			String text = ((String) line).trim();
			if (text.contains(": "))
				values.put(text.substring(0, text.lastIndexOf(": ")), text.substring(text.lastIndexOf(": ") + 2));
		}
		return values;
	}
}
