/*
 * Defines a problem's task and data manager classes from raw bytes in a private class loader. That
 * loader searches the problem's class path URLs, with this class's loader as its parent.
 * ProblemLoader then forwards each execution call to the data manager. Either loadTask and
 * loadDataManager run on a new instance, or the restoring constructor rebuilds both from what
 * writeExternal wrote. Every forwarding method needs the data manager set first.
 */
package garmetix.requestserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;
import java.util.logging.Logger;

import garmetix.ClientInfo;
import garmetix.dev.IDataManager;

/**
 * Loads the task and the data manager of a problem from their class bytes, against the problem's
 * class path, and hands the execution's calls to the data manager. The data manager works in the
 * work directory, which becomes the solution.
 */
public class ProblemLoader {

	private Logger systemLog;
	private File workDirectory;
	private Loader loader;
	private String taskName;
	private Class<?> dataManagerClass;
	private IDataManager dataManager;

	/**
	 * defineClass is protected, so this subclass exposes it. Passing null as the name lets the
	 * name come from the bytes.
	 */
	private static class Loader extends URLClassLoader {

		Loader(URL[] urls) {
			super(urls, ProblemLoader.class.getClassLoader());
		}

		Class<?> define(byte[] bytes) {
			return defineClass(null, bytes, 0, bytes.length);
		}
	}

	public ProblemLoader(Logger systemLog, URL[] urls, File workDirectory) {
		this.systemLog = systemLog;
		this.workDirectory = workDirectory;
		this.loader = new Loader(urls);
		// The work directory exists before the data manager's constructor receives it.
		workDirectory.mkdirs();
	}

	/**
	 * Restores the data manager that writeExternal saved.
	 */
	public ProblemLoader(byte[] dataManagerBytes, ObjectInput saved, Logger systemLog, URL[] urls, File workDirectory)
			throws Exception {
		this(systemLog, urls, workDirectory);
		// Reads in the order writeExternal writes: the task name first, then the data manager's
		// serialized bytes.
		taskName = (String) saved.readObject();
		// The class is defined before deserializing, so resolveClass can return this very Class
		// object. Other classes are looked up through the problem loader without being
		// initialized.
		dataManagerClass = loader.define(dataManagerBytes);
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) saved.readObject())) {
			protected Class<?> resolveClass(ObjectStreamClass description) throws ClassNotFoundException {
				return description.getName().equals(dataManagerClass.getName()) ? dataManagerClass
						: Class.forName(description.getName(), false, loader);
			}
		};
		this.dataManager = (IDataManager) in.readObject();
		systemLog.info("Restored the data manager " + getDataManagerName());
	}

	public void loadTask(byte[] task) {
		taskName = loader.define(task).getName();
	}

	public void loadDataManager(byte[] bytes) throws Exception {
		// Defining a class name that this loader has already defined throws LinkageError, so each
		// instance takes a given class once.
		dataManagerClass = loader.define(bytes);
		// A data manager without a public File constructor fails here with NoSuchMethodException.
		dataManager = (IDataManager) dataManagerClass.getConstructor(File.class).newInstance(workDirectory);
		systemLog.info("Loaded the data manager " + getDataManagerName());
	}

	public String getTaskName() {
		return taskName;
	}

	public String getDataManagerName() {
		// Throws NullPointerException until a data manager class has been defined.
		return dataManagerClass.getName();
	}

	public Vector getDataUnit(ClientInfo clientInfo) throws Exception {
		return dataManager.getDataUnit(clientInfo);
	}

	public void processResults(ClientInfo clientInfo, Long unitID, Vector results) throws Exception {
		dataManager.processResults(clientInfo, unitID, results);
	}

	public boolean isFinished() {
		return dataManager.isFinished();
	}

	public void adjustGranularity(double times) {
		dataManager.adjustGranularity(times);
	}

	public String getStatus() {
		return dataManager.getStatus();
	}

	public void closeResources() throws Exception {
		dataManager.closeResources();
	}

	/**
	 * Saves the task name and the data manager's state.
	 */
	public void writeExternal(ObjectOutput stream) throws IOException {
		// Checking first means a non-serializable data manager fails before anything reaches the
		// stream.
		if (!(dataManager instanceof Serializable))
			throw new IOException("The DataManager object is not persistent");
		// Serializing into a separate buffer keeps a failed write out of the outer stream. It also
		// lets the restoring constructor read the bytes with its own class resolution.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(dataManager);
		out.close();
		stream.writeObject(taskName);
		stream.writeObject(bytes.toByteArray());
	}
}
