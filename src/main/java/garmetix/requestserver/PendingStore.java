package garmetix.requestserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import garmetix.dev.IClientValidator;
import garmetix.util.Util;

/**
 * The units handed out and not yet answered. A unit file is named
 * unitID_issued_unitTime_exceptions_expireds_cpu_memory, where issued is when its time started
 * and unitTime how long it has, both in milliseconds; it holds the validator, the length of the
 * data and the data.
 */
public class PendingStore extends FastDiskDataStore {

	public PendingStore(File root, Logger errorLog) {
		super(root, errorLog);
	}

	public synchronized boolean addUnit(IClientValidator validator, byte[] unit, long unitID, long unitTime,
			int exceptions, int expireds, int cpu, int memory) {
		File old = returnUnit(unitID);
		if (old != null)
			old.delete();
		File file = new File(directory, unitID + "_" + System.currentTimeMillis() + "_" + unitTime + "_" + exceptions
				+ "_" + expireds + "_" + cpu + "_" + memory);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(validator);
			oos.writeObject(Integer.valueOf(unit.length));
			oos.write(unit);
			oos.close();
			return true;
		} catch (Exception e) {
			Util.printExceptionToLog(errorLog, "Failed to add the unit " + unitID + " to the pending store", e);
			file.delete();
			return false;
		}
	}

	/**
	 * @return the units whose time has passed: each unit's own time, or the given one when not
	 *         null
	 */
	public synchronized Vector<File> getExpired(Long unitTime) {
		Vector<File> expired = new Vector<File>();
		File[] files = directory.listFiles();
		long now = System.currentTimeMillis();
		if (files != null) {
			for (File file : files) {
				try {
					StringTokenizer stk = new StringTokenizer(file.getName(), "_");
					stk.nextToken();
					long issued = Long.parseLong(stk.nextToken());
					long time = Long.parseLong(stk.nextToken());
					if (now > issued + (unitTime != null ? unitTime : time))
						expired.add(file);
				} catch (Exception e) {
					Util.printExceptionToLog(errorLog, "Failed to read the time of the unit " + file.getName(), e);
				}
			}
		}
		return expired;
	}

	/**
	 * Starts the unit's time again with the given time, keeping it in (or moving it to) this
	 * store.
	 * 
	 * @return the extension granted, 0 when none
	 */
	public synchronized Long extendTime(File unit, Long unitTime) {
		File extended = new File(directory, restartedName(unit.getName(), unitTime));
		return unit.renameTo(extended) ? unitTime : 0L;
	}

	/**
	 * Moves an expired unit back here with its time started again.
	 * 
	 * @return the extension granted, 0 when none
	 */
	public synchronized Long addExtendedExpiredUnit(File expiredUnit, Long unitTime) {
		return extendTime(expiredUnit, unitTime);
	}

	private String restartedName(String name, Long unitTime) {
		String[] tokens = name.split("_");
		tokens[1] = Long.toString(System.currentTimeMillis());
		tokens[2] = unitTime.toString();
		return String.join("_", tokens);
	}
}
