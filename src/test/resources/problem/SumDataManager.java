import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.Vector;

import garmetix.ClientInfo;
import garmetix.dev.IDataManager;

/**
 * Test problem: hands out ranges of the numbers 1..40, ten at a time, and writes the sum of the
 * results into sum.txt of its work directory; finished when every number is summed.
 */
public class SumDataManager implements IDataManager, Serializable {

	static final int LAST = 40;

	private File workDirectory;
	private int next = 1;
	private int size = 10;
	private int summed;
	private long sum;

	public SumDataManager(File workDirectory) {
		this.workDirectory = workDirectory;
	}

	public Vector getDataUnit(ClientInfo clientInfo) {
		if (next > LAST)
			return null;
		Vector unit = new Vector();
		unit.add(next);
		unit.add(Math.min(LAST, next + size - 1));
		next += size;
		return unit;
	}

	public void processResults(ClientInfo clientInfo, Long unitID, Vector results) throws Exception {
		sum += (Long) results.get(0);
		summed += (Integer) results.get(1);
		FileWriter out = new FileWriter(new File(workDirectory, "sum.txt"));
		out.write(Long.toString(sum));
		out.close();
	}

	public boolean isFinished() {
		return summed == LAST;
	}

	public void adjustGranularity(double times) {
	}

	public String getStatus() {
		return "Summed " + summed + " of " + LAST + "\nSum " + sum;
	}

	public void closeResources() {
	}
}
