/*
 * Sends two technology reports for one fresh station to a running request server and reads the
 * MariaDB tables back through value and assertRows. The first report creates one work_station row
 * and its detail rows. The second adds rows only to the per-station tables and creates no second
 * station. The detail rows to expect follow from the shape that station builds.
 */
package garmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import garmetix.stubs.RootServer;
import garmetix.technology.CPU;
import garmetix.technology.DynamicInfo;
import garmetix.technology.FileSystem;
import garmetix.technology.Network;
import garmetix.technology.OperativeSystem;
import garmetix.technology.ProcessRunning;
import garmetix.technology.UserLogin;
import garmetix.technology.WorkStation;

/**
 * Needs the MariaDB of technology/Technology.in (bash .ci/mariadb). Each run reports a station of
 * its own MAC, so rows left by earlier runs do not count.
 */
public class TechnologyTest {

	/**
	 * Each report carries two processes, two CPUs, one login and one file system, which are the
	 * per-report counts assertRows expects.
	 */
	static WorkStation station(String mac) {
		Vector<ProcessRunning> processes = new Vector<ProcessRunning>(List.of(
				new ProcessRunning("java", 100, 1000L, 20, 4096L, 12.5, "/", "java", "R", "user", "users"),
				new ProcessRunning("bash", 101, 2000L, 20, 512L, 0.4, "/", "bash", "S", "user", "users")));
		DynamicInfo info = new DynamicInfo(1024, 4096, 0, 2048, 10, 20, 3600000, 60000, 95.5, "idle",
				new Vector<UserLogin>(List.of(new UserLogin("user", "pc1"))), processes,
				new Vector<FileSystem>(List.of(new FileSystem(100, 40, 60, "/dev/sda1", "/", "ext4"))));
		return new WorkStation(mac, new Network("10.9.9.9", "pc1", "example.org"),
				new OperativeSystem("Debian 12", "Linux", "amd64", "12", "0", "Debian", "64"), info,
				new Vector<CPU>(List.of(new CPU("Intel", "Xeon", 2400, 4, 1, 4), new CPU("Intel", "Xeon", 2400, 4, 1, 4))));
	}

	/**
	 * Binds the values as parameters 1, 2 and so on, fails the test when the query returns no row,
	 * and gives the first column of the first row as text.
	 */
	static String value(Connection db, String sql, Object... values) throws Exception {
		try (PreparedStatement statement = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				statement.setObject(i + 1, values[i]);
			try (ResultSet set = statement.executeQuery()) {
				assertTrue(sql, set.next());
				return set.getString(1);
			}
		}
	}

	/**
	 * The station's tables hold the rows of that many reports, and its newest info row those of
	 * one report.
	 */
	static void assertRows(Connection db, String id, int reports) throws Exception {
		String[] tables = { "network", "operative_system", "info", "cpu", "process", "user_login", "file_system" };
		int[] perReport = { 1, 1, 1, 2, 2, 1, 1 };
		for (int i = 0; i < tables.length; i++) {
			// The first four tables hang off the station and grow with each report; the last three
			// hang off the newest info row and hold one report's rows. With two reports, cpu must
			// hold 2 * 2 = 4 rows and process 2 * 1 = 2.
			String sql = "SELECT COUNT(*) FROM " + tables[i] + (i < 4 ? " WHERE work_station_id = ?"
					: " WHERE info_id = (SELECT MAX(info_id) FROM info WHERE work_station_id = ?)");
			assertEquals(tables[i], Integer.toString(perReport[i] * (i < 4 ? reports : 1)), value(db, sql, id));
		}
	}

	@Test
	public void aReportIsStoredThroughTheProceduresAndTheNextAddsAnInfoRow() throws Exception {
		int rootPort = ServerProcess.freePort();
		RootServer root = ServerProcess.root(Files.createTempDirectory("root").toFile(), rootPort, false);
		ServerProcess server = new ServerProcess(rootPort, Map.of());
		// A MAC built from the current time keeps this run's station apart from rows left by
		// earlier runs.
		String mac = "test-" + System.currentTimeMillis();
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/garmetix_technology",
				"garmetix", "garmetix")) {
			assertNull(server.start());
			assertTrue(server.log("system0.log").contains("The Technology applicattion is enabled"));
			ServerProcess.from("127.0.0.2");
			assertEquals(300000, server.client.sendTechnologyInformation(station(mac)));
			String station = "SELECT work_station_id FROM work_station WHERE work_station_mac = ? AND work_station_net = ?";
			String id = value(db, station, mac, "127.0.0.0");
			assertRows(db, id, 1);
			assertEquals("127.0.0.2", value(db, "SELECT network_host_address FROM network WHERE work_station_id = ?", id));

			assertEquals(300000, server.client.sendTechnologyInformation(station(mac)));
			assertEquals("1", value(db, "SELECT COUNT(*) FROM work_station WHERE work_station_mac = ?", mac));
			assertRows(db, id, 2);
		} finally {
			server.stop();
			root.stop();
		}
	}
}
