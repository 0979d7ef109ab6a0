package garmetix.da.util;

import java.io.File;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The one SessionFactory of the request server, built from the project directory's
 * properties/hibernate.cfg.xml.
 */
public class Hibernate {

	private static File PROJECT_DIRECTORY;
	private static SessionFactory sessionFactory;

	public static void setProjectDirectory(File directory) {
		PROJECT_DIRECTORY = directory;
	}

	public static void initialize() {
		sessionFactory = new Configuration()
				.configure(new File(PROJECT_DIRECTORY, "properties" + File.separator + "hibernate.cfg.xml"))
				.buildSessionFactory();
	}

	/**
	 * @return a new session, which the caller closes
	 */
	public static Session getSession() {
		return sessionFactory.openSession();
	}
}
