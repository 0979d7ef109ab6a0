package garmetix.requestserver;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import garmetix.util.Util;

/**
 * <p>Skrót dysku przeznaczony na magazynowanie problemów.</p>
 *
 */
public abstract class FastDiskDataStore {
	
	/**
	 * Director, w którym znajduje się magazyn.
	 */
	protected File   directory;

	/**
	 * Logger
	 */
	protected Logger errorLog;

    /**
     * <p>Konstruktor inicjalizujący.</p>
     * @param root
     * 		Katalog do którego będą trafiać problemy
     * @param errorLog
     * 		Obiekt odpowiedzialny za logowanie błędów
     */
	public FastDiskDataStore(File root, Logger errorLog) {
		// mkdirs can fail without an exception. Listing a missing directory then gives null, and
		// the readers below treat that as an empty store.
		if (!root.exists()) {
			root.mkdirs();
		}

		this.errorLog = errorLog;
		directory = root;
	}

	/**
	 * 
	 * Zwraca zmodyfikowany problem bedacy jednoczesnie plikiem z nowymi wymaganiami technicznymi.
	 * 
	 * @param unit
	 *            Problem
	 * @return File
	 *            Nowy problem.
	 */
	public synchronized File increaseMemoryRequirement(File unit, int maxClientMemoryAvailable) {
		// Rewrites only the seventh token (memory). A name with fewer than six tokens throws. A
		// parse failure, a requirement already above the maximum, or a failed rename returns the
		// original file. With max 1024, 256 becomes 512, while 600 becomes 1023 because 1200 is
		// not below 1024.
		StringTokenizer stk = new StringTokenizer(unit.getName(), "_");
		String unitID = stk.nextToken();

		String newName = unitID + "_" + stk.nextToken() + "_" + stk.nextToken() + "_" + stk.nextToken() + "_" + stk.nextToken() + "_"
				+ stk.nextToken();

		try {
			int currentMem = Integer.parseInt(stk.nextToken());
			stk = null;
			if (currentMem > maxClientMemoryAvailable) {
				errorLog.warning("Execution " + directory.getName() + " Cannot increase unit " + unitID
						+ " memory requirement as no suitable machine is currently available. " + "Max available is "
						+ maxClientMemoryAvailable);
				return unit;
			}

			// The cap is the maximum minus one, so the new value always stays below
			// maxClientMemoryAvailable. A doubled value equal to the maximum also falls to the
			// cap.
			if (currentMem * 2 < maxClientMemoryAvailable) {
				newName = newName + "_" + (currentMem * 2);
				errorLog.warning("Execution " + directory.getName() + " Unit " + unitID + " - doubling unit memory requirement to "
						+ (currentMem * 2));
			} else {
				errorLog.warning("Execution " + directory.getName() + " Unit " + unitID + " - setting unit memory requirement to max possible: "
						+ maxClientMemoryAvailable);
				newName = newName + "_" + (maxClientMemoryAvailable - 1);
			}

			File newUnit = new File(directory, newName);
			if (unit.renameTo(newUnit)) {
				return newUnit;
			} else {
				return unit;
			}
		} catch (Exception e) {
			return unit;
		}
	}

	/**
	 * 
	 * Zwraca zmodyfikowany problem, bedacy jednoczesnie plikiem z nowymi wymaganiami technicznymi.
	 * 
	 * @param unit
	 *            Problem
	 * @param maxClientCPUAvailable
	 *            Największa dostępna moc obliczeniowa klienta
	 * @return File
	 *            Nowy problem
	 */
    public synchronized File increaseCPURequirement(File unit, int maxClientCPUAvailable, int minClientCPUAvailable) {
        // Rewrites the sixth token (CPU) and keeps the seventh. With max 1000 and min 300, 100
        // doubles to 200, which is below min, so it becomes 301. 600 doubles past max, so it
        // becomes 999. The raise to min+1 is skipped when min is not below max.
        StringTokenizer stk = new StringTokenizer(unit.getName(), "_");
        String newName = stk.nextToken() + "_" + stk.nextToken() + "_" + stk.nextToken() + "_" + stk.nextToken() + "_"
                + stk.nextToken();

        try {
            int currentCPU = Integer.parseInt(stk.nextToken());

            if (currentCPU > maxClientCPUAvailable) {
                return unit;
            }

            if (currentCPU * 2 < maxClientCPUAvailable) {
                int newCPU = currentCPU * 2; 
                if ((minClientCPUAvailable < maxClientCPUAvailable) && (newCPU < minClientCPUAvailable)) {
                    // make this new requirement "good" by making it satisfiable by minimal available client
                    newCPU = minClientCPUAvailable + 1;
                }
                newName = newName + "_" + newCPU + "_" + stk.nextToken();
            } else {
                int newCPU = maxClientCPUAvailable - 1; 
                newName = newName + "_" + newCPU + "_" + stk.nextToken();
            }

			File newUnit = new File(directory, newName);
			if (unit.renameTo(newUnit)) {
				return newUnit;
			} else {
				return unit;
			}
		} catch (Exception e) {
			return unit;
		}
	}

	/**
	 * 
	 * Usuwa wszystkie jednostki z dysku.
	 */
	public synchronized void removeAllUnits() {
		// Renaming first takes the store path out of use before the recursive delete. If the
		// rename fails, the directory is deleted in place. Either way the store directory no
		// longer exists until something recreates it.
		File newDirectory = new File(directory.getParentFile(), directory.getName() + "old");
		if (!directory.renameTo(newDirectory)) {
			newDirectory = directory;
		}
		Util.deleteDirectory(newDirectory);
	}

	/**
	 * 
	 * Usuwa z dysku wszystkie jednostki obliczeń podane w unitsID.
	 * 
	 * @param unitsID
	 *            Identyfikatory jednostek obliczeń do usunięcia.
	 */
	public synchronized void removeAllUnits(Vector<Long> unitsID) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.exists()) {
					for (Long unitID : unitsID) {
						// Matching on "id_" keeps id 1 from also deleting unit 12. The break stops
						// checking ids once one has matched this file.
						if (file.getName().startsWith(unitID + "_")) {
							if (!file.delete()) {
								errorLog.warning("Failed to delete problem " + directory.getName() + " unit file from store: " + unitID);
							} else if (file.exists()) {
                                errorLog.warning("Failed to delete problem " + directory.getName() + " unit file from store: " + unitID
                                        + ". Unit file still exists after delete");
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * Usuwa z dysku wszystkie jednostki obliczeń o identyfikatorze wyższym niż podany.
	 * 
	 * @param unitID
	 *            Identyfikator jednostki obliczeń
	 */
    public synchronized void removeAllUnitsMoreThan(Long unitID) {
        // It deletes ids strictly greater than unitID. A file whose first token is not a number throws
        // NumberFormatException out of the loop, and a null unitID throws on unboxing.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.exists()) {
                    Long uID = getUnitID(file);
                    if (uID > unitID) {
                        if (!file.delete()) {
                            errorLog.warning("Failed to delete problem " + directory.getName() + " unit file from store: " + uID);
                        } else
                            if (file.exists()) {
                                errorLog.warning("Failed to delete problem " + directory.getName() + " unit file from store: " + uID
                                        + ". Unit file still exists after delete");
                            }
                    }
                }
            }
        }
    }

	/**
	 * 
	 * Zwiększa liczbę wyjątków w jednostce obliczeń.
	 * 
	 * @param unit
	 *            Jednosta obliczeniowa.
	 * @return File
	 *            Nowa jednostka obliczeń.
	 */
	public synchronized File incrementExceptions(File unit) {
		// Raises the fourth token by one, e.g. "7_a_b_2_0_100_256" becomes "7_a_b_3_0_100_256".
		// Only number-format errors are caught, so a name with missing tokens throws. A failed
		// rename is logged and the original file returned.
		StringTokenizer stk = new StringTokenizer(unit.getName(), "_");
		String newName = stk.nextToken() + "_" + stk.nextToken() + "_" + stk.nextToken();
		try {
			int exceptions = Integer.parseInt(stk.nextToken()) + 1;
			newName = newName + "_" + exceptions + "_" + stk.nextToken() + "_" + stk.nextToken() + "_" + stk.nextToken();

			File newUnit = new File(directory, newName);
			if (unit.renameTo(newUnit)) {
				return newUnit;
			}
			errorLog.warning("Failed to increment exceptions (rename file)");
		} catch (NumberFormatException nfe) {
			errorLog.warning("Failed to convert num of exceptions");
		}
		return unit;
	}

	/**
	 * 
	 * Zwraca jednostkę obliczeniową o podanym identyfikatorze.
	 * 
	 * @param unitID
	 *            identyfiaktor jednostki obliczeniowej.
	 * @return File
	 *            Jednostka obliczeniowa.
	 */
	public synchronized File returnUnit(Long unitID) {
		File[] units = directory.listFiles();
		if (units != null) {
			for (int i = 0; i < units.length; i++) {
				// Returns the first match in listing order. It returns null when nothing matches
				// or the directory cannot be listed.
				if (units[i].getName().startsWith(unitID + "_")) {
					File file = units[i];
					units = null;
					return file;
				}
			}
		}
		units = null;
		return null;
	}
	/**
	 * <p>Pobiera ilość zachowanych jednostek obliczeń.</p> 
	 * @return
	 * 		rozmiar magazynu
	 */
	public int getSize() {
		// Counts every directory entry, not only well-formed unit names.
		File[] files = directory.listFiles();
		if (files != null) {
			return files.length;
		}
		return 0;
	}

	/**
	 * Pobiera identyfikator z pliku.
	 * @param unit
	 * 			plik 
	 * @return
	 * 			identyfikator
	 */
    public static Long getUnitID(File unit) {
        // Only the part before the first "_" is parsed; a non-numeric prefix throws
        // NumberFormatException.
        return Long.parseLong(unit.getName().split("_")[0]);
    }
}
