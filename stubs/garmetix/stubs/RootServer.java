/*
 * Stand-in for the root server: another program, which commands other machines and is not rebuilt.
 * The README's tries and the tests use it in its place.
 */
package garmetix.stubs;

import java.io.File;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import garmetix.communication.RootServerCommunication;
import garmetix.da.execution.ExecutionInformation;
import garmetix.transfer.properties.FTPProperties;
import garmetix.transfer.properties.FTPSProperties;
import garmetix.transfer.properties.SocketProperties;

/**
 * The root server's calls over RMI as "rmi_rootserver", and its FTP server (plain or implicit
 * FTPS) on 127.0.0.1 over a folder with executions/ and solutions/, user and password "garmetix".
 * Each call is printed and kept in {@link #calls}.
 */
public class RootServer implements RootServerCommunication {

	public static final String NAME = "rmi_rootserver";
	public static final String USER = "garmetix";
	public static final String KEYSTORE = "rootserver.jks";

	/** Every call received, one line each, e.g. "notifyEndedExecution 127.0.0.1 7 R". */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private final int ftpPort;
	private final byte[] keystoreBytes;
	private final FtpServer ftpServer;
	private Registry registry;
	private boolean registryCreated;

	public RootServer(File folder, int ftpPort, boolean ftps) throws Exception {
		this.ftpPort = ftpPort;
		new File(folder, "executions").mkdirs();
		new File(folder, "solutions").mkdirs();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(ftpPort);
		File keystore = new File(folder, KEYSTORE).getAbsoluteFile();
		if (ftps) {
			if (!keystore.exists()) {
				makeKeystore(keystore);
			}
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(keystore);
			ssl.setKeystoreType("JKS");
			ssl.setKeystorePassword(USER);
			ssl.setKeyPassword(USER);
			listener.setSslConfiguration(ssl.createSslConfiguration());
			listener.setImplicitSsl(true);
		}
		this.keystoreBytes = ftps ? Files.readAllBytes(keystore.toPath()) : null;
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(USER);
		user.setHomeDirectory(folder.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		users.save(user);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		this.ftpServer = factory.createServer();
		this.ftpServer.start();
	}

	private static void makeKeystore(File keystore) throws Exception {
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-alias", "rootserver", "-dname",
				"CN=127.0.0.1", "-storetype", "JKS", "-keystore", keystore.getPath(), "-storepass", USER,
				"-keypass", USER).inheritIO().start();
		if (keytool.waitFor() != 0 || !keystore.exists()) {
			throw new IllegalStateException("keytool could not make " + keystore);
		}
	}

	private void call(String line) {
		System.out.println(line);
		this.calls.add(line);
	}

	@Override
	public SocketProperties notifyRequestServer(String ip, String clientConnection, String serverConnection) {
		this.call("notifyRequestServer " + ip);
		if (this.keystoreBytes == null) {
			return new FTPProperties("127.0.0.1", this.ftpPort, USER, USER, "/", "/executions", "/solutions");
		}
		return new FTPSProperties("127.0.0.1", this.ftpPort, USER, USER, "/", "/executions", "/solutions", KEYSTORE,
				this.keystoreBytes, USER, USER);
	}

	@Override
	public boolean notifyEndedExecution(String ip, long executionID, Character mode) {
		this.call("notifyEndedExecution " + ip + " " + executionID + " " + mode);
		return true;
	}

	@Override
	public boolean notifyEndedExecution(String ip, long executionID, ExecutionInformation information) {
		this.call("notifyEndedExecution " + ip + " " + executionID + " results=" + information.getResults()
				+ " pendingUnits=" + information.getPendingUnits());
		return true;
	}

	@Override
	public void notifyNotAttendsExecution(String ip, long executionID) {
		this.call("notifyNotAttendsExecution " + ip + " " + executionID);
	}

	/**
	 * Exports this object and binds it as "rmi_rootserver" in the registry on rmiPort, which is
	 * created unless this JVM already runs one there.
	 */
	public void export(int rmiPort) throws Exception {
		UnicastRemoteObject.exportObject(this, 0);
		try {
			this.registry = LocateRegistry.createRegistry(rmiPort);
			this.registryCreated = true;
		} catch (ExportException e) {
			this.registry = LocateRegistry.getRegistry("127.0.0.1", rmiPort);
		}
		this.registry.rebind(NAME, this);
	}

	/** Unbinds and unexports this object (and the registry if export created it), stops the FTP server. */
	public void stop() {
		try {
			if (this.registry != null) {
				this.registry.unbind(NAME);
				UnicastRemoteObject.unexportObject(this, true);
				if (this.registryCreated) {
					UnicastRemoteObject.unexportObject(this.registry, true);
				}
			}
		} catch (Exception e) {
			System.err.println("RootServer: " + e);
		}
		this.registry = null;
		this.ftpServer.stop();
	}

	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0 ? args[0] : "rootserver");
		int rmiPort = args.length > 1 ? Integer.parseInt(args[1]) : 1100;
		int ftpPort = args.length > 2 ? Integer.parseInt(args[2]) : 2121;
		boolean ftps = args.length > 3 && args[3].equals("ftps");
		RootServer server = new RootServer(folder, ftpPort, ftps);
		server.export(rmiPort);
		System.out.println("Root server: rmi://127.0.0.1:" + rmiPort + "/" + NAME + ", " + (ftps ? "ftps" : "ftp")
				+ "://127.0.0.1:" + ftpPort + " over " + folder.getAbsolutePath());
	}
}
