package garmetix.da.requestserver;

/**
 * What a request server is doing: its own executions, helping another server, or nothing.
 */
public enum RequestServerState {
	WORKING, HELPING, IDLE
}
