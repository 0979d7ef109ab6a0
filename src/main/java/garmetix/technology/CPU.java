/*
 * Holds one processor's vendor, model, clock speed and core layout, and writes it as a row through
 * the insertCPU stored procedure. The row is keyed by the work station ID and stamped with the
 * caller's update time.
 */
package garmetix.technology;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;

public class CPU implements Serializable
{

	private static final long serialVersionUID = 189201058351167357L;
	private int mhz;
	private int totalCores;
	private int totalSockets;
	private int coresPerSocket;
	private String vendor;
	private String model;

	public CPU(String vendor, String model, int mhz, int totalCores,
	           int totalSockets, int coresPerSocket)
	{
		super();
		this.vendor = vendor;
		this.model = model;
		this.mhz = mhz;
		this.totalCores = totalCores;
		this.totalSockets = totalSockets;
		this.coresPerSocket = coresPerSocket;
	}

	public void insertIntoDataBase(int wsID, Connection connection, Long dateUpdate) throws Throwable {
		// Eight placeholders are bound in this order: station ID, vendor, model, MHz, total cores,
		// sockets, cores per socket, timestamp.
		CallableStatement cs = connection.prepareCall("{call insertCPU(?, ?, ?, ?, ?, ?, ?, ?)}");
		try {

			cs.setInt(1, wsID);
			cs.setString(2, this.vendor);
			cs.setString(3, this.model);
			cs.setInt(4, this.mhz);
			cs.setInt(5, this.totalCores);
			cs.setInt(6, this.totalSockets);
			cs.setInt(7, this.coresPerSocket);
			// dateUpdate is unboxed here, so a null value throws NullPointerException before
			// execute runs.
			cs.setLong(8, dateUpdate);

			cs.execute();
		}
		finally {
			cs.close();
		}
	}

}
