package garmetix;

import java.io.Serializable;
import java.util.Properties;

/**
 * What a client machine says of itself when it asks for work, read from its Properties; each key
 * is named after its getter ("clientIP", "OS", "versionOS", "architectureOS", "JVMMemory",
 * "cpuMFLOPS").
 */
public class ClientInfo implements Serializable {

	private static final long serialVersionUID = -7000146377451938713L;

	private String IP;
	private String OS;
	private String versionOS;
	private String architectureOS;
	private int JVMMemory;
	private int cpuMFLOPS;

	public ClientInfo(Properties properties) {
		IP = properties.getProperty("clientIP");
		OS = properties.getProperty("OS");
		versionOS = properties.getProperty("versionOS");
		architectureOS = properties.getProperty("architectureOS");
		JVMMemory = Integer.parseInt(properties.getProperty("JVMMemory", "0"));
		cpuMFLOPS = Integer.parseInt(properties.getProperty("cpuMFLOPS", "0"));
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

	public String getVersionOS() {
		return versionOS;
	}

	public String getArchitectureOS() {
		return architectureOS;
	}

	public int getJVMMemory() {
		return JVMMemory;
	}

	public int getCpuMFLOPS() {
		return cpuMFLOPS;
	}
}
