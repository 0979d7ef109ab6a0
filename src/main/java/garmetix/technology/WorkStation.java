/*
 * Sits at the top of the stored hierarchy: a work station identified by MAC address and network
 * address that holds its network, OS, dynamic snapshot and CPUs. insertIntoDataBase registers or
 * finds the station row, then writes each part under its ID with one timestamp, so every row from
 * one call carries the same update time.
 */
package garmetix.technology;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class WorkStation implements Serializable
{

	private static final long serialVersionUID = -2263281904184862875L;
	private String macAddress;
	private Network network;
	private OperativeSystem os;
	private DynamicInfo dynamicInfo;
	private Vector<CPU> cpus;

	public WorkStation(String macAddress, Network network, OperativeSystem os, DynamicInfo dynamicInfo, Vector<CPU> cpus)
	{
		super();
		this.macAddress = macAddress;
		this.network = network;
		this.os = os;
		this.dynamicInfo = dynamicInfo;
		this.cpus = cpus;
	}

	public void insertIntoDataBase(String hostAddress, Connection connection) throws Throwable {
		this.network.setHostAddress(hostAddress);
		String netAddress = hostAddress.substring(0, hostAddress.lastIndexOf(".") + 1) + "0";
		// Any SQLException from the insert is swallowed; the lookup below decides whether the
		// station row exists.
		try{
			//Work station
			CallableStatement cs = connection.prepareCall("{call insertWorkStation(?, ?)}");
			try {
				cs.setString(1, this.macAddress);
				cs.setString(2, netAddress);
				cs.execute();
			}
			finally {
				cs.close();
			}
		}
		catch(SQLException e){
			//Ignorado; el registro se busca a continuación.
		}

		/*Obtener la llave primaria de la estación de trabajo*/
		PreparedStatement statement = connection.prepareStatement("SELECT work_station.work_station_id FROM work_station " +
												   								     "WHERE"        + "\t " +
												   								     "work_station.work_station_mac = ? AND" + "        " +
												                                       "work_station.work_station_net = ? ");
		try {
			statement.setString(1, this.macAddress);
			statement.setString(2, netAddress);
			ResultSet set = statement.executeQuery();
			// If no station matches the MAC and network pair, nothing else is written and the
			// method returns normally.
			if(set.next())
			{
				int wsID = set.getInt(1);
				try {
					// One timestamp is taken here and passed to every part.
					Long dateUpdate = System.currentTimeMillis();

					/*1. Información de red. */
					this.network.insertIntoDataBase(wsID, connection, dateUpdate);

					/*1.2 OS*/
					this.os.insertIntoDataBase(wsID,connection,dateUpdate);

					/*2. Dynamic Info - CPU*/
					this.dynamicInfo.insertIntoDataBase(wsID,connection,dateUpdate);

					/*3. CPUs*/
					for (CPU cpu : this.cpus){
						cpu.insertIntoDataBase(wsID, connection,dateUpdate);
					}

				} catch (Throwable e) {
					// A failure in any part is rethrown with the host address and MAC attached.
					// Parts written before the failure are not undone by this method.
					throw new Exception(hostAddress + "\t" + macAddress, e);
				}
			}
		}
		finally {
			statement.close();
		}
	}
}
