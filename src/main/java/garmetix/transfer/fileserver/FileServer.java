package garmetix.transfer.fileserver;

import garmetix.transfer.properties.SocketProperties;

/**
 * Serves the files of the executions' work directories to the clients.
 */
public interface FileServer {

	void start();

	/**
	 * @return where the clients connect
	 */
	SocketProperties getFileServerProperties();

	/**
	 * Ends the downloads of the execution's files.
	 */
	void stopDownloads(long executionID);
}
