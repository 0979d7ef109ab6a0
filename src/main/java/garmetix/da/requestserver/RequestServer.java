package garmetix.da.requestserver;

import java.io.Serializable;

/**
 * Another request server: its IP and the bean XML its clients connect with.
 */
public class RequestServer implements Serializable {

	private static final long serialVersionUID = -1875411262745096427L;

	private String IP;
	private String connectionToClientInterface;

	public RequestServer(String IP, String connectionToClientInterface) {
		this.IP = IP;
		this.connectionToClientInterface = connectionToClientInterface;
	}

	public String getIP() {
		return IP;
	}

	public String getConnectionToClientInterface() {
		return connectionToClientInterface;
	}
}
