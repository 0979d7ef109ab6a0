/*
 * Adds a keystore for the TLS connection to the FTP settings: its file name, its contents as
 * bytes, and the keystore and key passwords. The constructor sets all of them once.
 */
package garmetix.transfer.properties;

/**
 * The root server's implicit FTPS server: the FTP settings and the keystore to trust it with.
 */
public class FTPSProperties extends FTPProperties {

	private static final long serialVersionUID = 7370207148016985311L;

	private String keystoreFileName;
	/**
	 * The keystore's contents are held in the object itself, so they are serialised together with
	 * the other settings. The array is stored and returned as given, with no copy made here.
	 */
	private byte[] keystoreFileBytes;
	private String keystorePassword;
	private String keyPassword;

	public FTPSProperties(String host, int port, String userName, String userPassword, String separator,
			String executionsDirectory, String solutionsDirectory, String keystoreFileName,
			byte[] keystoreFileBytes, String keystorePassword, String keyPassword) {
		super(host, port, userName, userPassword, separator, executionsDirectory, solutionsDirectory);
		this.keystoreFileName = keystoreFileName;
		this.keystoreFileBytes = keystoreFileBytes;
		this.keystorePassword = keystorePassword;
		this.keyPassword = keyPassword;
	}

	public String getKeystoreFileName() {
		return keystoreFileName;
	}

	public byte[] getKeystoreFileBytes() {
		return keystoreFileBytes;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public String getKeyPassword() {
		return keyPassword;
	}
}
