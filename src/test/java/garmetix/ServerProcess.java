package garmetix;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.springframework.remoting.rmi.RmiProxyFactoryBean;

import garmetix.communication.ClientCommunication;
import garmetix.communication.RequestServerCommunication;
import garmetix.stubs.RootServer;
import garmetix.util.Compressor;

/**
 * A request server started as the README starts it, in a temporary project directory with a copy
 * of properties/ on free ports, and the calls the tests make on it as clients and as the root
 * server. Clients are told apart by the loopback address their calls come from (from).
 */
public class ServerProcess {

	private static String source = "127.0.0.1";
	private static final List<Socket> sockets = new ArrayList<Socket>();

	static {
		try {
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				public Socket createSocket(String host, int port) throws IOException {
					Socket socket = new Socket();
					synchronized (sockets) {
						socket.bind(new InetSocketAddress(source, 0));
						sockets.add(socket);
					}
					socket.connect(new InetSocketAddress(host, port));
					return socket;
				}

				public ServerSocket createServerSocket(int port) throws IOException {
					return new ServerSocket(port);
				}
			});
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public final File directory;
	public final int rmiPort = freePort(), transferPort = freePort();
	public ClientCommunication client;
	public RequestServerCommunication request;
	private Process process;

	/**
	 * A project directory whose server.properties takes the given values and whose root server
	 * is the stand-in on rootRmiPort.
	 */
	public ServerProcess(int rootRmiPort, Map<String, String> settings) throws Exception {
		directory = Files.createTempDirectory("requestserver").toFile();
		copy(new File("properties").toPath(), new File(directory, "properties").toPath());
		copy(new File("technology").toPath(), new File(directory, "technology").toPath());
		Files.createSymbolicLink(new File(directory, "target").toPath(), new File("target").getAbsoluteFile().toPath());
		Properties values = new Properties();
		values.setProperty("requestserver.rmi.port", Integer.toString(rmiPort));
		values.setProperty("requestserver.transfer.port", Integer.toString(transferPort));
		values.putAll(settings);
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(file("properties/server.properties").toPath())) {
			String key = line.split("=")[0].trim();
			if (values.containsKey(key))
				line = values.getProperty(key).isEmpty() ? "" : key + " = " + values.getProperty(key);
			text.append(line).append('\n');
		}
		Files.writeString(file("properties/server.properties").toPath(), text);
		replace("properties/beans/communication/client/rmi.xml", "127.0.0.1:1100", "127.0.0.1:" + rootRmiPort);
		String port = Integer.toString(freePort());
		for (String transfer : new String[] { "ftp", "ftps" })
			replace("properties/beans/transfer/client/" + transfer + ".xml", "\"40100\"", '"' + port + '"')
					.replace("properties/beans/transfer/client/" + transfer + ".xml", "\"40000\"", '"' + port + '"');
	}

	public static RootServer root(File folder, int rmiPort, boolean ftps) throws Exception {
		RootServer root = new RootServer(folder, freePort(), ftps);
		root.export(rmiPort);
		return root;
	}

	/**
	 * Starts the server and waits until it has started; null when it ended instead.
	 */
	public Integer start() throws Exception {
		file("logs/system0.log").delete();
		process = new ProcessBuilder("java", "--add-opens", "java.base/java.net=ALL-UNNAMED",
				"-Djava.system.class.loader=garmetix.util.SystemClassLoader",
				"-Djava.security.policy=properties/server.policy", "-Djava.rmi.server.hostname=127.0.0.1", "-cp",
				"target/classes:target/lib/*", "garmetix.requestserver.Server").directory(directory)
				.redirectErrorStream(true).redirectOutput(file("server.out")).start();
		await(60, () -> !process.isAlive() || log("system0.log").contains("Completed Request Server Initialization"));
		if (!process.isAlive())
			return process.exitValue();
		client = (ClientCommunication) LocateRegistry.getRegistry("127.0.0.1", rmiPort).lookup("rmi_client");
		RmiProxyFactoryBean proxy = new RmiProxyFactoryBean();
		proxy.setServiceUrl("rmi://127.0.0.1:" + rmiPort + "/rmi_request");
		proxy.setServiceInterface(RequestServerCommunication.class);
		proxy.afterPropertiesSet();
		request = (RequestServerCommunication) proxy.getObject();
		return null;
	}

	public void stop() throws Exception {
		if (process != null) {
			process.destroy();
			process.waitFor();
		}
	}

	public File file(String name) {
		return new File(directory, name);
	}

	public String log(String name) throws IOException {
		File log = file("logs/" + name);
		return log.exists() ? Files.readString(log.toPath()) : "";
	}

	/**
	 * The calls that follow come from this loopback address: the idle connections from the other
	 * one are closed, and RMI finds them dead when it pings them before reuse.
	 */
	public static void from(String ip) throws Exception {
		synchronized (sockets) {
			if (!ip.equals(source)) {
				for (Socket socket : sockets)
					socket.close();
				sockets.clear();
				source = ip;
				Thread.sleep(100);
			}
		}
	}

	public static Properties clientProperties(String os, int mflops, int memory) {
		Properties properties = new Properties();
		properties.setProperty("OS", os);
		properties.setProperty("versionOS", "1");
		properties.setProperty("architectureOS", "amd64");
		properties.setProperty("cpuMFLOPS", Integer.toString(mflops));
		properties.setProperty("JVMMemory", Integer.toString(memory));
		return properties;
	}

	/**
	 * A work request from the client at ip: [update, file server, unit id, execution id, unit
	 * time, data], or just [update] when there is no work.
	 */
	public Vector work(String ip, int mflops, int memory) throws Exception {
		from(ip);
		return client.getDataUnit(1, "uuid-" + ip, clientProperties("Linux", mflops, memory));
	}

	/**
	 * The client at ip computes the unit with the test problem's task and sends its results.
	 */
	public void answer(String ip, Vector unit, long processingTime) throws Exception {
		from(ip);
		Vector range = (Vector) Compressor.decompress((byte[]) unit.get(5));
		long sum = 0;
		for (int i = (Integer) range.get(0); i <= (Integer) range.get(1); i++)
			sum += i;
		Vector result = new Vector();
		result.add(sum);
		result.add((Integer) range.get(1) - (Integer) range.get(0) + 1);
		Vector results = new Vector();
		results.add(new Long[] { 10L, processingTime });
		results.add(Compressor.compress(result));
		Properties properties = clientProperties("Linux", 100, 128);
		properties.setProperty("clientIP", ip);
		client.sendResults(new ClientInfo(properties), (Long) unit.get(2), (Long) unit.get(3), results,
				new Vector(List.of(0, 0, 0, 0)));
	}

	public static void await(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			assertTrue("still waiting after " + seconds + " s", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private ServerProcess replace(String name, String from, String to) throws IOException {
		Path path = file(name).toPath();
		Files.writeString(path, Files.readString(path).replace(from, to));
		return this;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (var paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator)
				Files.copy(path, to.resolve(from.relativize(path).toString()));
		}
	}
}
