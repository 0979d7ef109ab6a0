/*
 * Zips a directory tree on its own thread. run opens destination/zipName.zip and walks the
 * directory recursively. It writes one entry per regular file, named by its path below the
 * directory with '/' separators.
 */
package garmetix.directory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes destination/zipName.zip with the files of the directory, named relative to it.
 */
public class DirectoryZipper extends DirectoryOperator {

	private File destination;
	private String zipName;

	public DirectoryZipper(String name, File directory, File destination, String zipName) {
		super(name, directory);
		this.destination = destination;
		this.zipName = zipName;
	}

	public void run() {
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(destination, zipName + ".zip")));
			add(zip, directory, "");
			zip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void add(ZipOutputStream zip, File file, String name) throws IOException {
		File[] files = file.listFiles();
		// listFiles gives null for a plain file, which is the leaf case. An empty directory gives
		// an empty array and so adds no entry.
		if (files == null) {
			zip.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), zip);
			zip.closeEntry();
			return;
		}
		// Each child's entry name extends the parent's, with a trailing '/' only for directories.
		for (File child : files)
			add(zip, child, name + child.getName() + (child.isDirectory() ? "/" : ""));
	}
}
