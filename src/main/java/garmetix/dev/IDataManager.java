package garmetix.dev;

import java.util.Vector;

import garmetix.ClientInfo;

/**
 * The data manager of a problem: it makes the work units and takes their results. The class has a
 * public constructor taking the work directory (a java.io.File), whose contents become the
 * solution; it is saved with the execution when it is Serializable.
 */
public interface IDataManager {

	/**
	 * @return the data of a new unit for the client, or null when there is none now
	 */
	Vector getDataUnit(ClientInfo clientInfo) throws Exception;

	void processResults(ClientInfo clientInfo, Long unitID, Vector results) throws Exception;

	boolean isFinished();

	/**
	 * Makes the next units this many times larger.
	 */
	void adjustGranularity(double times);

	String getStatus();

	void closeResources() throws Exception;
}
