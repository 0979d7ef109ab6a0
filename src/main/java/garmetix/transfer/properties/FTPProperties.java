/*
 * Serialisable description of an FTP server: the host and port from SocketProperties plus the
 * account, the path separator and the executions and solutions folders. The constructor sets all
 * of them and the getters only read them.
 */
package garmetix.transfer.properties;

/**
 * The root server's FTP server: account, path separator and the folders of the executions and of
 * the solutions.
 */
public class FTPProperties extends SocketProperties {

	/**
	 * A fixed serialVersionUID keeps objects sent between programs readable after the class is
	 * recompiled.
	 */
	private static final long serialVersionUID = -2601877284427317385L;

	private String userName;
	private String userPassword;
	private String separator;
	private String executionsDirectory;
	private String solutionsDirectory;

	public FTPProperties(String host, int port, String userName, String userPassword, String separator,
			String executionsDirectory, String solutionsDirectory) {
		super(host, port);
		this.userName = userName;
		this.userPassword = userPassword;
		this.separator = separator;
		this.executionsDirectory = executionsDirectory;
		this.solutionsDirectory = solutionsDirectory;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public String getSeparator() {
		return separator;
	}

	public String getExecutionsDirectory() {
		return executionsDirectory;
	}

	public String getSolutionsDirectory() {
		return solutionsDirectory;
	}
}
