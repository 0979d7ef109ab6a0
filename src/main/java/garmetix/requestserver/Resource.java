package garmetix.requestserver;

import java.io.Serializable;

import garmetix.ClientInfo;

/**
 * Resource is a Slave machine to scheduling.
 * requests server consider some important
 * aspects to scheduling slave in an
 * execution.
 * 
 * <ul>
 * <li>Unit attendee</li>
 * <li>Times responsed</li>
 * <li>Error have produced</li>
 * </ul>
 */
public class Resource implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds while the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 8927162082810065097L;
	/**
	 * The counters start at zero and the error flag starts false, so a new Resource has no
	 * history.
	 */
	private long unitAttends;
	private long timesResponsed;
	private boolean responsedWithError;

	private ClientInfo clientInfo;

	/**
	 * Resource is a Slave machine to scheduling.
	 * requests server consider some important
	 * aspects to scheduling slave in an
	 * execution.
	 * 
	 * <ul>
	 * <li>Unit attendee</li>
	 * <li>Times responsed</li>
	 * <li>Error have produced</li>
	 * </ul>
	 * @param clientInfo
	 * 		Basic information of Slave machine
	 */
	public Resource(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}

	/**
	 * Return number of unit attendee
	 * @return number of unit attendee
	 */
	public long getUnitAttends() {
		return unitAttends;
	}

	/**
	 * Set number of unit attendee
	 * @param unitAttends
	 * 		Number of unit attendee
	 */
	public void setUnitAttends(long unitAttends) {
		// This replaces the count, unlike timesResponsed, which only ever grows by one.
		this.unitAttends = unitAttends;
	}

	/**
	 * Return number of times that responsed
	 * @return Number of times that responsed
	 */
	public long getTimesResponsed() {
		return timesResponsed;
	}

	/**
	 * Increment in one number of times that responsed
	 */
	public void incrementTimesResponsed() {
		timesResponsed++;
	}

	/**
	 * Return if his last response was with error
	 * @return return if his last response was with error
	 */
	public boolean isResponsedWithError() {
		return responsedWithError;
	}

	/**
	 * Set if his last response was with error
	 * @param responsedWithError
	 * 		Whether the last response was with error
	 */
	public void setResponsedWithError(boolean responsedWithError) {
		this.responsedWithError = responsedWithError;
	}

	/**
	 * Return basic information of Slave machine
	 * @return basic information of Slave machine
	 */
	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	/**
	 * Return hash code of resource, based on the client IP
	 * @return hash of resource
	 */
	@Override
	public int hashCode() {
		// Hash and equality depend only on the client IP, so both must change together. Two
		// resources for one IP are equal even with different counters.
		return clientInfo.getIP().hashCode();
	}

	/**
	 * Two resources are equal when their client IPs are equal.
	 */
	@Override
	public boolean equals(Object other) {
		// The counters and the error flag are ignored. Only the client IP decides equality.
		return clientInfo.getIP().equals(((Resource)other).clientInfo.getIP());
	}
}
