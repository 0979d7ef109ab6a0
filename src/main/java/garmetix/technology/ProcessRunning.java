/*
 * Describes one process seen in a snapshot: PID, start time, priority, memory, CPU percentage,
 * working directory, full and short names, state, and owning user and group. It is stored as a
 * child of an info row through insertProcess.
 */
package garmetix.technology;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;

public class ProcessRunning implements Serializable
{

	private static final long serialVersionUID = 3279470774849477895L;
	private int pid;
	private long startTime;
	private int priority;
	private long memory;
	private double cpuPercent;
	private String cwd;
	private String name;
	private String simpleName;
	private String state;
	private String userNick;
	private String userGroup;

	/**
	 * The short name comes first. The remaining arguments follow the field order, with cpu filling
	 * cpuPercent and nick and group filling userNick and userGroup.
	 */
	public ProcessRunning(String simplename, int pid, long startTime , int priority, long memory, double cpu,
	                      String cwd , String name, String state, String nick, String group)
	{
		super();
		this.pid            = pid;
		this.startTime     = startTime;
		this.priority       = priority;
		this.memory         = memory;
		this.cpuPercent     = cpu;
		this.cwd            = cwd;
		this.name           = name;
		this.simpleName     = simplename;
		this.state          = state;
		this.userNick       = nick;
		this.userGroup      = group;
	}

	public void insertToDataBase(int infoID, Connection connection) throws Throwable {
		// Binding order differs from the constructor: cwd and name are bound before priority,
		// start time is bound ninth and the info ID is bound last.
		CallableStatement cs = connection.prepareCall("{call insertProcess(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
		try {
			cs.setString(1, this.simpleName);
			cs.setInt(2, this.pid);
			cs.setString(3, this.cwd);
			cs.setString(4, this.name);
			cs.setInt(5, this.priority);
			cs.setLong(6, this.memory);
			// CPU percentage is rounded to a whole number, e.g. 12.5 becomes 13 and 12.49 becomes
			// 12, so any fraction is not stored.
			cs.setLong(7, Math.round(this.cpuPercent));
			cs.setString(8, this.state);
			cs.setLong(9, this.startTime);
			cs.setString(10, this.userNick);
			cs.setString(11, this.userGroup);
			cs.setInt(12, infoID);

			cs.execute();
		}
		finally {
			cs.close();
		}
	}

}
