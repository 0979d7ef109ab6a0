import java.io.Serializable;
import java.util.Vector;

/**
 * Test problem's task: sums the numbers of a unit's range into [sum, count].
 */
public class SumTask implements Serializable {

	public Vector run(Vector unit) {
		int from = (Integer) unit.get(0), to = (Integer) unit.get(1);
		long sum = 0;
		for (int i = from; i <= to; i++)
			sum += i;
		Vector results = new Vector();
		results.add(sum);
		results.add(to - from + 1);
		return results;
	}
}
