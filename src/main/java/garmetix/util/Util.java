package garmetix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helpers shared by the request server: logging of exceptions, files and the class path.
 */
public class Util {

	/**
	 * The folder under a problem's classes/ that holds info.inp and the problem's class files.
	 */
	public static final String GARMETIX_DEV_DIR = "garmetix";

	/**
	 * Logs the stack trace, when there is a log, and returns its text.
	 */
	public static String printExceptionToLog(Logger log, Throwable e) {
		StringWriter text = new StringWriter();
		e.printStackTrace(new PrintWriter(text));
		if (log != null)
			log.severe(text.toString());
		return text.toString();
	}

	public static void printExceptionToLog(Logger log, String message) {
		if (log != null)
			log.severe(message);
	}

	public static void printExceptionToLog(Logger log, String message, Throwable e) {
		printExceptionToLog(log, message + "\n" + printExceptionToLog(null, e));
	}

	/**
	 * Deletes a directory with everything in it, or a file.
	 */
	public static void deleteDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files != null)
			for (File file : files)
				deleteDirectory(file);
		directory.delete();
	}

	/**
	 * Adds the URL to the system class loader, which must be a URLClassLoader.
	 */
	public static void addURLToClassPath(URL url) throws Exception {
		Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
		addURL.setAccessible(true);
		addURL.invoke((URLClassLoader) ClassLoader.getSystemClassLoader(), url);
	}

	/**
	 * Extracts every entry of the zip file into the directory.
	 */
	public static void unzip(File directory, File zip) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(directory, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(file);
				in.transferTo(out);
				out.close();
				in.close();
			}
		} finally {
			zipFile.close();
		}
	}

	public static byte[] readFile(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
