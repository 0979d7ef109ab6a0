package garmetix.transfer.properties;

import java.io.Serializable;

/**
 * Address of a file server: the host and port a client connects to.
 */
public class SocketProperties implements Serializable {

	private static final long serialVersionUID = 3512620713417296491L;

	private String host;
	private int port;

	public SocketProperties(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
