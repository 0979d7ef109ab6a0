/*
 * Holds a work station's address, host name and domain. They are stored on each update through
 * insertNetwork with the station ID and the shared timestamp.
 */
package garmetix.technology;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;

public class Network implements Serializable
{

	private static final long serialVersionUID = -895368933706383456L;
	private String hostAddress;
	private String hostName;
	private String domainName;

	public Network(String hostAddress, String hostName, String domainName)
	{
		super();
		this.hostAddress = hostAddress;
		this.hostName = hostName;
		this.domainName = domainName;
	}

	/**
	 * WorkStation calls this before storing, replacing the constructor's address with the
	 * hostAddress passed to WorkStation.insertIntoDataBase.
	 */
	public void setHostAddress(String hostAddress)
	{
		this.hostAddress = hostAddress;
	}

	public void insertIntoDataBase(int wsID, Connection connection, Long dateUpdate) throws Throwable {
		CallableStatement cs = connection.prepareCall("{call insertNetwork(?, ?, ?, ?, ?)}");
		try {
			cs.setInt(1, wsID);
			cs.setString(2, this.hostAddress);
			cs.setString(3, this.hostName);
			cs.setString(4, this.domainName);
			// dateUpdate is unboxed here, so null throws NullPointerException.
			cs.setLong(5, dateUpdate);
			cs.execute();
		}
		finally {
			cs.close();
		}

	}

}
