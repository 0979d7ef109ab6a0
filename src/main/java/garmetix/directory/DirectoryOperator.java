package garmetix.directory;

import java.io.File;

/**
 * A thread that works on a directory.
 */
public abstract class DirectoryOperator extends Thread {

	protected File directory;

	public DirectoryOperator(String name, File directory) {
		super(name);
		this.directory = directory;
	}
}
