/*
 * Holds four serializable thresholds as doubles: CPU idle percentage, keyboard and mouse idle
 * time, main memory use and swap. The constructor sets them, and nothing changes them afterwards.
 * Their units, and the way they are compared, are not fixed here.
 */
package garmetix.idle.metrics;

import java.io.Serializable;

/**
 * The bounds within which a client machine counts as idle.
 */
public class MetricBounds implements Serializable {

	private static final long serialVersionUID = -3004939744407436377L;

	private double cpuIdlePercBound;
	private double keyboardMouseIdleTimeBound;
	private double mainMemoryUseBound;
	private double swapMemoryBound;

	/**
	 * The arguments go in field order. All four are doubles, so swapping two still compiles.
	 */
	public MetricBounds(double cpuIdlePercBound, double keyboardMouseIdleTimeBound, double mainMemoryUseBound,
			double swapMemoryBound) {
		this.cpuIdlePercBound = cpuIdlePercBound;
		this.keyboardMouseIdleTimeBound = keyboardMouseIdleTimeBound;
		this.mainMemoryUseBound = mainMemoryUseBound;
		this.swapMemoryBound = swapMemoryBound;
	}

	public double getCpuIdlePercBound() {
		return cpuIdlePercBound;
	}

	public double getKeyboardMouseIdleTimeBound() {
		return keyboardMouseIdleTimeBound;
	}

	public double getMainMemoryUseBound() {
		return mainMemoryUseBound;
	}

	public double getSwapMemoryBound() {
		return swapMemoryBound;
	}
}
