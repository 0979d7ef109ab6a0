/*
 * Describes a work station's operating system as seven strings. It is written on each update
 * through insertOS, with the station ID first and the shared update timestamp last.
 */
package garmetix.technology;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;

public class OperativeSystem implements Serializable
{

	private static final long serialVersionUID = 4259048225557128983L;
	private String description;
	private String name;
	private String architecture;
	private String version;
	private String patchLevel;
	private String vendor;
	private String dataModel;

	public OperativeSystem(String description, String name, String architecture, String version,
	                       String patchLevel, String vendor, String dataModel)

	{
		super();
		this.description = description;
		this.name = name;
		this.architecture = architecture;
		this.version = version;
		this.patchLevel = patchLevel;
		this.vendor = vendor;
		this.dataModel = dataModel;
	}

	public void insertIntoDataBase(int wsID, Connection connection, Long dateUpdate) throws Throwable {
		// Nine placeholders: station ID, then the seven strings in constructor order, then the
		// timestamp. Adding a field changes the placeholder count and every later index.
		CallableStatement cs = connection.prepareCall("{call insertOS(?, ?, ?, ?, ?, ?, ?, ?, ?)}");
		try {

			cs.setInt(1, wsID);
			cs.setString(2, this.description);
			cs.setString(3, this.name);
			cs.setString(4, this.architecture);
			cs.setString(5, this.version);
			cs.setString(6, this.patchLevel);
			cs.setString(7, this.vendor);
			cs.setString(8, this.dataModel);
			// A null dateUpdate throws NullPointerException when it is unboxed for setLong.
			cs.setLong(9, dateUpdate);

			cs.execute();
		}
		finally {
			cs.close();
		}

	}

}
