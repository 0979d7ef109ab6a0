package garmetix.requestserver;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.util.Properties;
import java.util.StringTokenizer;

import garmetix.technology.WorkStation;

/**
 * 
 * 
 * This is a tool to store workstation information in a database
 * at a given point in time.
 *
 * 
 */
public class TechnologyManager {

	/**
        * Parameter file</br>
        * There must exist 6 parameteres in order for this class to find its database and info
        * <br>parameter1:testing period where parameters are collected within a testing period
        * <br>parameter2:the data base URL
        * <br>parameter3:the data base login user name
        * <br>parameter4:the data base login pass word
        * <br>parameter5:the data base driver name, ex: driver file: hsqldb.jar
        * <br>parameter6:the data base driver class
	*/	
	private final String PARAMETER_FILE="Technology.in";
	
	/**
	 * testing period where parameters are collected within a testing period
	 */
	private int testingPeriod;
	/**
	 * the data base URL
	 */
	private String db_url;
	/**
	 * the data base login user name
	 */
	private String db_user;
	/**
	 * the data base login password
	 */
	private String db_pass;
	/**
	 * the data base source to be created
	 */
	private ComboPooledDataSource dataSource;
	
	/**
	 * Load the parameter file<br>
	 * jar driver name + directory will be created in order to load them<br> 
	 * <br>parameter1:testing period where parameters are collected within a testing period
	 * <br>parameter2:the data base URL
	 * <br>parameter3:the data base login user name
	 * <br>parameter4:the data base login password
	 * <br>parameter5:the data base driver name
	 * <br>parameter6:the data base driver class
	 * @throws Throwable 
	 * */
	public TechnologyManager() throws Throwable	
	{
		
		// The technology directory is resolved against the JVM working directory, not the server's
		// project directory.
		File TECHNOLOGY_DIR = new File(System.getProperty("user.dir"),"technology");
		
		//inputs
		BufferedReader inputs=new BufferedReader(new FileReader(new File(TECHNOLOGY_DIR,PARAMETER_FILE)));
		String line=null;
		Properties parameters=new Properties();
		
		//iterate per each line skipping lines with # at first character
		while ((line=inputs.readLine())!=null)
		{
			if(line.length()>0)
			{
				if(line.charAt(0)!='#')
				{
					//two values per line separated by '\t'
					StringTokenizer stk=new StringTokenizer(line,"\t");
					// Only lines with exactly two tab-separated tokens count; spaces do not
					// separate. Other lines are skipped silently.
					if(stk.countTokens()==2)
					{
						//generate the key and  its value
						String key=stk.nextToken().trim().toLowerCase();
						String value=stk.nextToken().trim();
						//store
						parameters.setProperty(key, value);
					}
				}
			}
		}
		// Exactly six distinct keys must have been read, or the constructor throws. A duplicate
		// key overwrites the earlier one and leaves too few keys. testing_period is given in
		// minutes, e.g. 5 becomes 300000 ms.
		inputs.close();inputs=null;
		
		//parameters must be equal to 6
		if(parameters.size()!=6)throw new Exception();

		//initialize fields from the parameters
		testingPeriod=Integer.parseInt(parameters.getProperty("testing_period")) * 60 * 1000;//to milliseconds
		db_url=parameters.getProperty("db_url");
		db_user=parameters.getProperty("db_user");
		db_pass=parameters.getProperty("db_pass");
		
		// load the driver jar into the system class loader
		File driver = new File(TECHNOLOGY_DIR,parameters.getProperty("driver_name"));		
		// addURL is protected, so reflection is used to put the driver jar on the system class
		// loader. The cast holds only where the system class loader is a URLClassLoader.
		Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class); 
		addURL.setAccessible(true);
		addURL.invoke( (URLClassLoader) ClassLoader.getSystemClassLoader(), driver.toURI().toURL()); 
		// Loading the driver class runs its static initializer, which registers it with
		// DriverManager before the pool opens connections.
		Class.forName(parameters.getProperty("driver_class")).newInstance();
		 
		//create data source
		dataSource = new ComboPooledDataSource();
		dataSource.setDriverClass(parameters.getProperty("driver_class"));
		dataSource.setUser(db_user);
		dataSource.setPassword(db_pass);
		dataSource.setJdbcUrl(db_url);
		// Both limits are in seconds, so a pooled connection is replaced after at most 300
		// seconds, whether idle or not.
		dataSource.setMaxIdleTime(300);
		dataSource.setMaxConnectionAge(300);
	}
	
	/**
	 * Add  a the station of information
	 * @param ip
	 * @param station WorkStation
	 * @return the testing period in milliseconds
	 * @throws Throwable 
	 */
	public synchronized int addTechnologyInformation(String ip,WorkStation station) throws Throwable
	{	
		//contains the connection to the data base
		Connection connection=null;
		// The method is synchronized, so inserts run one at a time. The connection is closed in
		// the finally block even if the insert throws.
		try
		{
			//create the connection
			//if connection is diferent from null, let's store the station information
			if((connection=dataSource.getConnection())!=null)
			{
				// If no connection is returned, nothing is stored, but the testing period is still
				// returned.
				station.insertIntoDataBase(ip,connection);
			}
		}
		finally //closing the connection
		{
			if(connection!=null)
			{
				connection.close();
				connection=null;
			}
		}
		
		//return testingPeriod
		return testingPeriod;		
	}
}
