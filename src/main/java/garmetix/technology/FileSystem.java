/*
 * Records one mounted file system's total, used and free space in gigabytes, with its device,
 * mount directory and type names. It is written as a child row of an info snapshot through
 * insertFileSystem.
 */
package garmetix.technology;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;

public class FileSystem implements Serializable
{

	private static final long serialVersionUID = -5212690231517459639L;
	/**
	 * Sizes are floats, so they keep only about seven significant digits.
	 */
	private float totalGB;
	private float usedGB;
	private float freeGB;
	private String devName;
	private String dirName;
	private String sysTypeName;

	public FileSystem(float totalGB, float usedGB, float freeGB, String devName, String dirName, String sysTypeName)
	{
		super();
		this.totalGB = totalGB;
		this.usedGB = usedGB;
		this.freeGB = freeGB;
		this.devName = devName;
		this.dirName = dirName;
		this.sysTypeName = sysTypeName;
	}

	public void insertToDataBase(int infoID, Connection connection) throws Throwable {
		// Unlike the station-level classes, the owning ID is bound last (parameter 7) and no
		// timestamp is passed. The row is tied to its snapshot only through infoID.
		CallableStatement cs = connection.prepareCall("{call insertFileSystem(?, ?, ?, ?, ?, ?, ?)}");
		try {
			cs.setFloat(1, this.totalGB);
			cs.setFloat(2, this.usedGB);
			cs.setFloat(3, this.freeGB);
			cs.setString(4, this.devName);
			cs.setString(5, this.dirName);
			cs.setString(6, this.sysTypeName);
			cs.setInt(7, infoID);

			cs.execute();
		}
		finally {
			cs.close();
		}
	}

}
