package garmetix.da.client;

import java.io.Serializable;

/**
 * What a client reported of its memory and speed when it asked for work; its time is when it was
 * made.
 */
public class Report implements Serializable {

	private static final long serialVersionUID = -3468209785407154331L;

	private Long id;
	private int jvmMemory;
	private int cpuMFLOPS;
	private long time;

	protected Report() {
	}

	public Report(int jvmMemory, int cpuMFLOPS) {
		this.jvmMemory = jvmMemory;
		this.cpuMFLOPS = cpuMFLOPS;
		this.time = System.currentTimeMillis();
	}

	public int getJvmMemory() {
		return jvmMemory;
	}

	public int getCpuMFLOPS() {
		return cpuMFLOPS;
	}

	public long getTime() {
		return time;
	}
}
