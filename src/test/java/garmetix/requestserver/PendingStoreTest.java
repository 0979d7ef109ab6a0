/*
 * Exercises the unit files of a pending and an expired store, whose names carry each unit's fields
 * separated by underscores. It adds units, finds those past their time and moves them to the
 * expired store. It then matches them to clients and extends their time back in pending.
 */
package garmetix.requestserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.Test;

import garmetix.ClientInfo;
import garmetix.dev.IClientValidator;

public class PendingStoreTest {

	@Test
	public void unitFilesAddExpireExtend() throws Exception {
		File root = Files.createTempDirectory("stores").toFile();
		Logger log = Logger.getAnonymousLogger();
		PendingStore pending = new PendingStore(new File(root, "pending"), log);
		ExpiredStore expired = new ExpiredStore(new File(root, "expired"), log);
		IClientValidator validator = new DefaultClientValidator();

		assertTrue(pending.addUnit(validator, new byte[] { 1, 2, 3 }, 1, 60000, 2, 0, 60, 20));
		assertTrue(pending.addUnit(validator, new byte[] { 4 }, 2, 1, 0, 0, 60, 20));
		// Fields 0, 2 and 3 to 6 of the name hold the id, the time and the last four values given
		// to addUnit.
		String[] name = pending.returnUnit(1L).getName().split("_");
		assertEquals("1", name[0]);
		assertEquals("60000", name[2]);
		assertEquals("2_0_60_20", name[3] + "_" + name[4] + "_" + name[5] + "_" + name[6]);

		// Unit 2 was given 1 ms, so after 20 ms it is past its own time while unit 1's minute is
		// not; at 5 ms both count, and at an hour neither.
		Thread.sleep(20);
		// each unit's own time, or the given one
		assertEquals(1, pending.getExpired(null).size());
		assertEquals(2, pending.getExpired(5L).size());
		assertEquals(0, pending.getExpired(3600000L).size());

		// an expired unit moves to the expired store, counting the expiry, and a client fits it
		assertEquals(1, expired.addExpiredUnits(pending.getExpired(null)));
		File unit = expired.returnUnit(2L);
		// Field 4, 0 when unit 2 was added, reads 1 after its expiry.
		assertEquals("1", unit.getName().split("_")[4]);
		assertEquals(1, expired.getUnits(client(100, 64), null).size());
		assertEquals(0, expired.getUnits(client(50, 64), null).size());

		// extensions start the unit's time again, also bringing an expired unit back
		assertEquals(Long.valueOf(7000), pending.extendTime(pending.returnUnit(1L), 7000L));
		assertEquals("7000", pending.returnUnit(1L).getName().split("_")[2]);
		assertEquals(Long.valueOf(9000), pending.addExtendedExpiredUnit(unit, 9000L));
		assertEquals(0, expired.getSize());
		assertEquals(0, pending.getExpired(null).size());
		assertEquals("9000", pending.returnUnit(2L).getName().split("_")[2]);
		// A unit file that does not exist gives 0.
		assertEquals(0L, (long) pending.extendTime(new File(root, "missing_1_1_0_0_1_1"), 1L));
	}

	private ClientInfo client(int mflops, int memory) {
		java.util.Properties properties = new java.util.Properties();
		properties.setProperty("clientIP", "10.0.0.1");
		properties.setProperty("cpuMFLOPS", Integer.toString(mflops));
		properties.setProperty("JVMMemory", Integer.toString(memory));
		return new ClientInfo(properties);
	}
}
