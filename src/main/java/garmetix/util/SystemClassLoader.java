package garmetix.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The system class loader on Java 9 and later (-Djava.system.class.loader): a URLClassLoader over
 * java.class.path, so that URLs can be added to it at run time.
 */
public class SystemClassLoader extends URLClassLoader {

	public SystemClassLoader(ClassLoader parent) throws MalformedURLException {
		super(classPath(), ClassLoader.getPlatformClassLoader());
	}

	private static URL[] classPath() throws MalformedURLException {
		String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++)
			urls[i] = new File(paths[i]).toURI().toURL();
		return urls;
	}
}
