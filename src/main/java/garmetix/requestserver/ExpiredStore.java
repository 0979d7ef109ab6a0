/*
 * Moves expired unit files into this store's directory and finds stored units a client can run.
 * Each move renames the file so that the fifth underscore-separated token, an expiry counter, goes
 * up by one. getUnits reads the sixth and seventh tokens as the CPU and memory requirements. All
 * methods synchronize on the store, so a listing never interleaves with a move.
 */
package garmetix.requestserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import garmetix.ClientInfo;
import garmetix.util.Util;

/**
 * <p>Magazyn jednostek obliczeń, których czas wykonania wygasł.</p>
 */
public class ExpiredStore extends FastDiskDataStore {
	public ExpiredStore(File root, Logger error) {
		super(root, error);
	}

	/**
	 * Rebuilds the name token by token, so "12_a_b_c_0_100_256" becomes "12_a_b_c_1_100_256". The
	 * first four tokens are read before the try, so a name with fewer than four tokens throws
	 * NoSuchElementException to the caller instead of returning false.
	 */
	public synchronized boolean addExpiredUnit(File unit) {
		StringTokenizer stk = new StringTokenizer(unit.getName(), "_");
		String newName = stk.nextToken() + "_" + stk.nextToken() + "_" + stk.nextToken() + "_" + stk.nextToken();

		try {
			int expiredTimes = Integer.parseInt(stk.nextToken()) + 1;

			newName = newName + "_" + expiredTimes + "_" + stk.nextToken() + "_" + stk.nextToken();

			if (!directory.isDirectory()) {
				directory.mkdirs();
			}

			File expiredUnit = new File(directory, newName);

			Object clientValidator = null;
			byte[] data = null;

			// Copies the content in the order it was written: a validator object, an Integer byte
			// count, then that many raw bytes.
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(unit));
			try {
				clientValidator = ois.readObject();
				data = new byte[((Integer) ois.readObject()).intValue()];
				ois.readFully(data);
			} finally {
				ois.close();
			}
			ois = null;

			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(expiredUnit));
			try {
				oos.writeObject(clientValidator);
				oos.writeObject(new Integer(data.length));
				oos.write(data);
			} finally {
				oos.close();
			}
			oos = null;
			data = null;

			// Matching lengths count as a complete copy, and only then is the source deleted;
			// otherwise both files are kept.
			if (expiredUnit.length() != unit.length()) {
				Util
						.printExceptionToLog(errorLog,
								"Failed to move an expired unit from the pending store to the expired store." + " Expired Unit: "
										+ expiredUnit.getAbsolutePath());
				return false;
			} else {
				unit.delete();
				unit = null;
				return true;
			}
		}

		catch (Throwable e) {
			Util.printExceptionToLog(errorLog, "Failed to add unit expired", e);
		}

		return false;
	}

	public synchronized int addExpiredUnits(Vector expired) {
		int count = 0;
		for (int i = 0; i < expired.size(); i++) {
			File file = (File) expired.get(i);
			// A failed move is not counted and does not stop the rest of the batch.
			if (addExpiredUnit(file)) {
				count++;
			}
		}

		return count;
	}

	public synchronized Vector<File> getUnits(ClientInfo info, Long unitID) {
		File[] units = directory.listFiles();

		Vector<File> unitsFound = new Vector<File>();
		if (units != null) {
			for (int j = 0; j < units.length; j++) {
				if (units[j].exists()) {
					StringTokenizer stk = new StringTokenizer(units[j].getName(), "_");
					String id = stk.nextToken();
					// Leaves out the unit with the given id; a null unitID leaves out nothing.
					if (unitID != null && id.equals(unitID.toString())) {
						continue;
					}

					for (int k = 1; k <= 4; k++) {
						stk.nextToken();
					}

					try {
						// For example, tokens 100 and 256 match a client with 200 MFLOPS and 512
						// of JVM memory.
						int cpu = Integer.parseInt(stk.nextToken());
						int mem = Integer.parseInt(stk.nextToken());
						if (cpu <= info.getCpuMFLOPS() && mem <= info.getJVMMemory()) {
							unitsFound.add(units[j]);
							continue;
						}
					} catch (NumberFormatException e) {
						Util.printExceptionToLog(errorLog, "Failed to get CPU and Memory information from expired unit");
					} catch (Exception e) {
						Util.printExceptionToLog(errorLog, "Failed to prepare and send expired unit to client", e);
						Util.printExceptionToLog(errorLog, "Exception occurred when searching expired unit");
					} catch (Throwable e) {
						Util.printExceptionToLog(errorLog, "Failed to accept client", e);
					}
				}
			}
		}
		units = null;

		return unitsFound;
	}
}
