/*
 * Captures a work station's changing state (memory, swap, traffic, idle CPU, a state string)
 * together with the processes, logged-in users and file systems seen at the same moment.
 * insertIntoDataBase first writes the snapshot row through insertInfo. It then queries the highest
 * info_id for the station and stores every process, user and file system under that ID. Child rows
 * are therefore attached to whichever info row has the highest ID for the station when the query
 * runs.
 */
package garmetix.technology;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class DynamicInfo implements Serializable
{

	private static final long serialVersionUID = -1898557935891869863L;
	/*Info - Tabla*/
	private long dateDataCatch = System.currentTimeMillis();
	private long ramUsed;
	private long ramTotal;
	private long swapUsed;
	private long swapTotal;
	private long bytesSent;
	private long bytesReceived;
	private long dateUptime;
	private long mouseKeyboard;
	private double cpuIdlePerc;
	private String state;
	/* Otras tablas */
	private Vector<UserLogin> usersLogin;
	private Vector<ProcessRunning> process;
	private Vector<FileSystem> filesSystem;

	/**
	 * The three vectors are stored by reference, so changes the caller makes before insertion show
	 * up in what gets written.
	 */
	public DynamicInfo(long ramUsed, long ramTotal, long swapUsed, long swapTotal,
	                   long bytesSent, long bytesReceived, long dateUptime, long mouseKeyboard,
	                   double idlePerc, String state, Vector<UserLogin> usersLogin,
	                   Vector<ProcessRunning> process, Vector<FileSystem> filesSystem)
	{
		this.ramUsed = ramUsed;
		this.ramTotal = ramTotal;
		this.swapUsed = swapUsed;
		this.swapTotal = swapTotal;
		this.bytesSent = bytesSent;
		this.bytesReceived = bytesReceived;
		this.dateUptime = dateUptime;
		this.mouseKeyboard = mouseKeyboard;
		this.cpuIdlePerc = idlePerc;
		this.state = state;
		this.usersLogin = usersLogin;
		this.process = process;
		this.filesSystem = filesSystem;
	}

	public void insertIntoDataBase(int wsID, Connection connection, Long dateUpdate) throws Throwable {
		/*2. Datos dinámicos para la estación de trabajo*/
		CallableStatement cs = connection.prepareCall("{call insertInfo(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
		try {
			cs.setInt(1, wsID);
			// dateUpdate comes from WorkStation and is shared with the network, OS and CPU rows
			// from the same call.
			cs.setLong(2, dateUpdate);
			cs.setLong(3, this.dateUptime);
			// dateDataCatch is set when the object is built, so it records capture time rather
			// than storage time.
			cs.setLong(4, this.dateDataCatch);
			cs.setLong(5, this.mouseKeyboard);

			cs.setDouble(6, this.cpuIdlePerc);
			cs.setLong(7, this.ramUsed);
			cs.setLong(8, this.ramTotal);
			cs.setLong(9, this.swapUsed);
			cs.setLong(10, this.swapTotal);

			cs.setLong(11, this.bytesSent);
			cs.setLong(12, this.bytesReceived);

			cs.setString(13, this.state);

			cs.executeUpdate();
		}
		finally {
			cs.close();
		}

		/*
		 * Ahora necesitamos almacenar la información de los procesos,
		 * usuarios y sistemas de archivos, usaremos la llave primaria
		 * insertada para alamcenar todas estas tablas.
		*/
		PreparedStatement statement = connection.prepareStatement("SELECT MAX(info.info_id) FROM info " +
										  "WHERE info.work_station_id = ?");
		try {
			statement.setInt(1, wsID);
			ResultSet set = statement.executeQuery();
			// If the station has no info row, no child rows are written and no error is raised.
			if(set.next())
			{
				//Obtenemeros la llave primaria para el registro insertado.
				int infoID = set.getInt(1);

				//3. Procesos.
				for (ProcessRunning proc : this.process)
				{
					// Each list must be non-null for its loop; an empty list simply writes nothing
					// for that table.
					proc.insertToDataBase(infoID, connection);
				}

				//4. Usuarios.
				for (UserLogin user : this.usersLogin)
				{
					user.insertToDataBase(infoID, connection);
				}

				//5. Sistema de archivos.
				for(FileSystem fs : this.filesSystem)
				{
					fs.insertToDataBase(infoID, connection);
				}
			}
		}
		finally {
			// Closing the statement also closes the ResultSet it produced, so the set needs no
			// separate close.
			statement.close();
		}
	}

}
