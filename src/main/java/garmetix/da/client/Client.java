package garmetix.da.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import garmetix.da.iprange.IPRange;

/**
 * A client machine known to the request server, with its last reports and the IP range that
 * holds it.
 */
public class Client implements Serializable, Cloneable {

	private static final long serialVersionUID = 2719493470330404520L;

	private Long id;
	private int clientVersion;
	private String clientUUID;
	private String IP;
	private String OS;
	private String versionOS;
	private String architecture;
	private boolean allow;
	private Set<Report> reports = new HashSet<Report>();
	private IPRange range;

	protected Client() {
	}

	public Client(int clientVersion, String clientUUID, String IP, String OS, String versionOS, String architecture) {
		this.clientVersion = clientVersion;
		this.clientUUID = clientUUID;
		this.IP = IP;
		this.OS = OS;
		this.versionOS = versionOS;
		this.architecture = architecture;
	}

	public int getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(int clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getClientUUID() {
		return clientUUID;
	}

	public String getIP() {
		return IP;
	}

	public void setIP(String IP) {
		this.IP = IP;
	}

	public String getOS() {
		return OS;
	}

	public void setOS(String OS) {
		this.OS = OS;
	}

	public String getVersionOS() {
		return versionOS;
	}

	public void setVersionOS(String versionOS) {
		this.versionOS = versionOS;
	}

	public String getArchitecture() {
		return architecture;
	}

	public void setArchitecture(String architecture) {
		this.architecture = architecture;
	}

	public boolean isAllow() {
		return allow;
	}

	public void setAllow(boolean allow) {
		this.allow = allow;
	}

	public Set<Report> getReports() {
		return reports;
	}

	public void setReports(Set<Report> reports) {
		this.reports = reports;
	}

	public void addReport(Report report) {
		reports.add(report);
	}

	public IPRange getRange() {
		return range;
	}

	public void setRange(IPRange range) {
		this.range = range;
	}

	/**
	 * @return the newest report, or null when there is none
	 */
	public Report getLastReport() {
		Report last = null;
		for (Report report : reports) {
			if (last == null || report.getTime() > last.getTime())
				last = report;
		}
		return last;
	}

	/**
	 * Exponentially weighted moving average, with the given alpha, of the time in milliseconds
	 * between successive reports; 0 with fewer than two reports.
	 */
	public float getAverageRequestsTime(float alpha) {
		List<Long> times = new ArrayList<Long>();
		for (Report report : reports)
			times.add(report.getTime());
		times.sort(null);
		float average = 0F;
		for (int i = 1; i < times.size(); i++) {
			long interval = times.get(i) - times.get(i - 1);
			average = (i == 1) ? interval : alpha * interval + (1 - alpha) * average;
		}
		return average;
	}

	/**
	 * A detached copy with plain collections, without its range, that can cross RMI.
	 */
	@Override
	public Object clone() {
		try {
			Client copy = (Client) super.clone();
			copy.reports = new HashSet<Report>(reports);
			copy.range = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
