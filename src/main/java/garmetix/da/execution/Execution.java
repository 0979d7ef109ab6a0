package garmetix.da.execution;

import java.io.Serializable;

/**
 * An execution of a problem that the root server hands to this request server.
 */
public class Execution implements Serializable {

	private static final long serialVersionUID = 6024633150389446316L;

	/**
	 * Listed from low to high: the ordinal is the scheduling priority.
	 */
	public enum Priority { LOW, NORMAL, HIGH }

	private long id;
	private Priority priority;
	private String user;
	private String group;
	private String problem;

	public Execution(long id, Priority priority, String user, String group, String problem) {
		this.id = id;
		this.priority = priority;
		this.user = user;
		this.group = group;
		this.problem = problem;
	}

	public long getId() {
		return id;
	}

	public Priority getPriority() {
		return priority;
	}

	public String getUser() {
		return user;
	}

	public String getGroup() {
		return group;
	}

	public String getProblem() {
		return problem;
	}
}
