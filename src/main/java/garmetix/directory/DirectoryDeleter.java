package garmetix.directory;

import java.io.File;

import garmetix.util.Util;

/**
 * Deletes the directory with everything in it.
 */
public class DirectoryDeleter extends DirectoryOperator {

	public DirectoryDeleter(String name, File directory) {
		super(name, directory);
	}

	public void run() {
		Util.deleteDirectory(directory);
	}
}
