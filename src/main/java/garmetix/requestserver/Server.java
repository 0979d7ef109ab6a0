package garmetix.requestserver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.security.Policy;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import garmetix.communication.ClientCommunication;
import garmetix.communication.RequestServerCommunication;
import garmetix.da.IDAManager;
import garmetix.transfer.client.ClientFileServer;
import garmetix.transfer.fileserver.FileServer;
import garmetix.util.Util;

/**
 * <code>Server</code> initializes the request server: it reads the server
 * properties, sets up the log files and then creates and starts the
 * following, in this order.
 * 
 * <ol>
 * <li><code>FileServer</code></li>
 * <li><code>Scheduler</code></li>
 * <li><code>ClientListener</code> and <code>RequestServerListener</code></li>
 * 
 * </ol>
 *
 * 
 */
public class Server {

    // unique ID
    private static final long serialVersionUID = -8348686043648762445L;
 
	/**
	 * the time interval that a long update runs
	 */
	static final long LONG_UPDATE_PERIOD = 86400000; //1 day
    
    /**
     * Creation time of the server in milliseconds
     */
    static final long TIME_IN_MILLIS_STARTED = System.currentTimeMillis();

    /**
     * connection information of the server
     */
    static String SERVER_IP, SERVER_PORT, SERVER_TRANSFER_PORT, CLIENT_CONNECTION, SERVER_CONNECTION;
    
    static final String UPDATE_CLIENT = "update info.in";
    
    /**
     * constants for various directories name
     */
    private static final String PROPERTIES_DIR = "properties";
    private static final String SYSTEM_FILE = PROPERTIES_DIR + File.separator + "server.properties";
    private static final String JAR_FILE_NAME = "t-arenalRequestsServer.jar";

    /**
     * directories used by the server
     */
    static File PROJECT_DIRECTORY;
    private static File EXECUTIONS_DIRECTORY, COMMUNICATIONS_RS_DIRECTORY;

    /**
     * logs
     */
    private static Logger systemLog, errorLog, timingLog;
        
    /**
     * Database access level for executions information
     */
    private IDAManager dam;
    
    private static ClientListener clientListener;
    private static RequestServerListener requestServerListener;
    
    public Server(boolean isRunningWeb) throws Throwable{
    	initializeServer(isRunningWeb);
    }

    /**
     * Main initialization phase
     */
    private void initializeServer(boolean isRunningWeb)  throws Throwable{ 
    	
    	
    	// setup project directory
    	if(isRunningWeb){
    		// In web mode the project directory is relative to the JVM working directory;
    		// otherwise it is the working directory itself.
    		PROJECT_DIRECTORY = new File("webapps"+File.separator+"t-arenalRequestsServer");
    	}else{
    		PROJECT_DIRECTORY = new File(System.getProperty("user.dir"));
    	}
        // readProperties lower-cases every key, so all property names looked up below must be
        // lower case.
        Properties serverProperties = readProperties(new File(PROJECT_DIRECTORY,SYSTEM_FILE));
        // SERVER_IP and SERVER_PORT must be set before initializeCommunicationInfo, because both
        // connection strings embed them in their service URLs.
        SERVER_IP = InetAddress.getLocalHost().getHostAddress();
        SERVER_PORT = isRunningWeb ? serverProperties.getProperty("requestserver.web.port") : serverProperties.getProperty("requestserver.rmi.port");
        SERVER_TRANSFER_PORT = serverProperties.getProperty("requestserver.transfer.port");
        
        initializeCommunicationInfo(isRunningWeb);
        
        // delete old logs
        File LOGS_DIRECTORY = new File(PROJECT_DIRECTORY, "logs");
        // Each start removes the previous run's logs. The directory is first renamed to a random
        // name, so that a directory that cannot be moved, e.g. because a file in it is held open,
        // stops the server instead of being half deleted. The random suffix may be negative, e.g.
        // "logs-1234".
        if(!LOGS_DIRECTORY.isDirectory()) 
            LOGS_DIRECTORY.mkdir();
        else if (LOGS_DIRECTORY.isDirectory()){        	
            // check that logs directory has moved the old logs out of the way
            File renamed = new File(PROJECT_DIRECTORY, 
                                          "logs" + new Random().nextInt());
            if (LOGS_DIRECTORY.renameTo(renamed)){
                Util.deleteDirectory(renamed);
                LOGS_DIRECTORY.mkdir();
            } else {
                System.out.println("There may be old log files you may wish to keep " +
                                   "- delete or rename the 'logs' directory and try again");
                System.exit(0);
            }
        }

        // write stdout and stderr messages to files
        System.out.println("Starting server......");
        System.out.println("Check log files ('logs' directory) for " +
                           "more information on server status and progress");
                
        // From here on System.out and System.err go to files under logs, so the two console lines
        // above are the last ones a user sees on the terminal. Autoflush is on, so each println
        // reaches the file despite the buffering.
        File stderr = new File(LOGS_DIRECTORY, "stderror.log");
        System.setErr(new PrintStream(
            new BufferedOutputStream(new FileOutputStream(stderr)), true));        
        
        File stdout = new File(LOGS_DIRECTORY, "stdout.log");
        System.setOut(new PrintStream(
            new BufferedOutputStream(new FileOutputStream(stdout)), true));    	
    	
    	
        EXECUTIONS_DIRECTORY = new File(PROJECT_DIRECTORY, "executions");
        COMMUNICATIONS_RS_DIRECTORY = new File(PROJECT_DIRECTORY, "communication request servers");
        
        // create directories if needed
        if(!EXECUTIONS_DIRECTORY.isDirectory()) EXECUTIONS_DIRECTORY.mkdir();
        if(!COMMUNICATIONS_RS_DIRECTORY.isDirectory()) COMMUNICATIONS_RS_DIRECTORY.mkdir();
        Util.addURLToClassPath(new File(PROJECT_DIRECTORY, PROPERTIES_DIR).toURI().toURL());
        
        // read server properties
        int optimalUnitTime=0, systemLogSize=0, errorLogSize=0;
        float optimalTolerance=0;
        // Any of these four properties that is missing or not a number stops the server with exit
        // status 0, after printing the stack trace to stderror.log.
        try{
            try {
                optimalUnitTime = Integer.parseInt(serverProperties.getProperty("requestserver.unit.optimal"));
            } catch (Exception e){
                throw new IOException("Could not read requestserver.unit.optimal property from " + SYSTEM_FILE);
            }
            try {
                optimalTolerance = Float.parseFloat(serverProperties.getProperty("requestserver.unit.tolerance"));
            } catch (Exception e){
                throw new IOException("Could not read requestserver.unit.tolerance property from " + SYSTEM_FILE);
            }
            try {
                systemLogSize = Integer.parseInt(serverProperties.getProperty("requestserver.systemlog.size"));
            } catch (Exception e){
                throw new IOException("Could not read requestserver.systemLog.size property from " + SYSTEM_FILE);
            }
            try {
                errorLogSize = Integer.parseInt(serverProperties.getProperty("requestserver.errorlog.size"));
            } catch (Exception e){
                throw new IOException("Could not read requestserver.errorLog.size property from " + SYSTEM_FILE);
            }
        }catch(Exception e) { 
            e.printStackTrace(); 
            System.exit(0);
        }
      
        // set up logging infrastructure
        systemLog = Logger.getAnonymousLogger();
        errorLog  =  Logger.getAnonymousLogger();
        timingLog =  Logger.getAnonymousLogger();        

        // configure handlers for the loggers - 1 Mb = (1000 * 1000) bytes
        FileHandler shandler = new FileHandler ( LOGS_DIRECTORY.toString()+File.separator+ "system%g.log",(systemLogSize*1000000)/20,1,false);
        // The error log gets a fifth of its configured size, e.g. 5 gives a 1,000,000 byte limit.
        FileHandler ehandler = new FileHandler ( LOGS_DIRECTORY.toString()+File.separator+ "error%g.log",(errorLogSize*1000000)/5,1,false);
        FileHandler thandler = new FileHandler ( LOGS_DIRECTORY.toString()+File.separator+ "timing%g.log",(errorLogSize*1000000)/5,1,false);

        // set files to use simple format style, apart from timing log
        SimpleFormatter simple = new SimpleFormatter();
        shandler.setFormatter(simple);
        ehandler.setFormatter(simple);
        // The timing log writes only the bare message, with no date or level, so the header below
        // and later records form a space-separated table. Each message must carry its own newline.
        thandler.setFormatter(new Formatter() {
                public String formatMessage(LogRecord record) {
                    return record.getMessage();
                }
                public String format(LogRecord record) {
                    return record.getMessage();
                }
            });
        
        // add the configured handlers to the logger objects
        systemLog.setUseParentHandlers(false);  systemLog.addHandler(shandler);
        errorLog.setUseParentHandlers(false);    errorLog.addHandler(ehandler);
        timingLog.setUseParentHandlers(false);  timingLog.addHandler(thandler);
        timingLog.info("CurrentTimeMillis IP MFLOPS Memory optime clientProcTime numExtensions numConnectFailed AlgorithmID unitid networkTime processingTime OSName OSVersion Arch\n");
        
        systemLog.info("Log files successfully created");
        systemLog.info("Creating Data Access Object");
        
        //Initialize Data Access Objects
        dam  = Factory.getInstanceDAManager();
       
        // create server file transfer threads
        // file server            
        systemLog.info("Creating File Server");
        // The file server is started before the scheduler is built, because the scheduler is
        // handed the running instance.
        FileServer fileServer = Factory.createFileServer(serverProperties.getProperty("requestserver.transfer.fileserver"));
        fileServer.start();
                
        //client file server
        systemLog.info("Creating Client File Server");
        ClientFileServer clientFileServer = Factory.createClientFileServer(serverProperties.getProperty("rootserver.transfer.client"));
        
        // startup scheduler
        systemLog.info("Creating Scheduler");
        // These three values are parsed without a guard, so a missing or malformed one throws out
        // of the constructor and main exits. The timeout is given in minutes, e.g. 5 becomes
        // 300000 ms.
        Scheduler scheduler = new Scheduler(
                    Integer.parseInt(serverProperties.getProperty("requestserver.max.executions")),                                           
                    Float.parseFloat(serverProperties.getProperty("requestserver.ewma.alpha.constant")),
                    optimalUnitTime,
                    Long.parseLong(serverProperties.getProperty("requestserver.timeout")) * 60 * 1000,
                    optimalTolerance,
                    dam, systemLog, 
                    errorLog, timingLog, 
                    EXECUTIONS_DIRECTORY, 
                    COMMUNICATIONS_RS_DIRECTORY,
                    fileServer,
                    clientFileServer);
        
        //create the scheduling execution
        scheduler.setSchedulingExecution(Factory.createSchedulingExecution());
        
        // listen for client
        systemLog.info("Creating Server Client object");
        // Both listeners are created before the scheduler thread starts, so anything the scheduler
        // triggers finds them already in place.
        clientListener = new ClientListener(this, serverProperties, scheduler, systemLog, errorLog);
        
        // listen for request
        systemLog.info("Creating Request Server object");
        requestServerListener = new RequestServerListener(dam, scheduler);
        
        systemLog.info("Starting Scheduler Thread");
        scheduler.start();
        
        // RMI export happens only in standalone mode. In web mode the HTTP invoker URLs from
        // initializeCommunicationInfo are used instead.
        if(!isRunningWeb){
        	systemLog.info("Starting RMI Communication");
        	Factory.beginServerCommunication();
        }
        systemLog.info("******  Completed Request Server Initialization  ******");
    }
    
    /**
     * Puts the string to connect to the Server in accordance with the type of service used
     * @param isRunningWeb boolean  
     */
    private void initializeCommunicationInfo(boolean isRunningWeb){
    	
    	// string builder to connect to the server
    	StringBuffer sb_server = new StringBuffer();
    	sb_server.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    	sb_server.append("<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" \"http://www.springframework.org/dtd/spring-beans.dtd\">\n");
    	sb_server.append("<beans>\n");

    	
    	// string builder client to connect with server
    	StringBuffer sb_client = new StringBuffer();
    	sb_client.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    	sb_client.append("<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" \"http://www.springframework.org/dtd/spring-beans.dtd\">\n");
    	sb_client.append("<beans>\n");
    	

    	// Both generated bean files use the same bean id, "xml", so a reader of either file looks
    	// it up by that name.
    	String beanID="xml";
    	if(isRunningWeb){
	    	sb_server.append("\t\t<bean id=\""+beanID+"\" class=\"org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean\">\n");
	    	// The web URLs carry the fixed context path t-arenalRequestsServer, the same name used
	    	// for the web project directory.
	    	sb_server.append("\t\t\t\t<property name=\"serviceUrl\" value=\"http://" + SERVER_IP +":" + SERVER_PORT + "/t-arenalRequestsServer/service/http_requestsserver"+"\"/>\n");
    		
    		sb_client.append("\t\t<bean id=\""+beanID+"\" class=\"org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean\">\n");
	    	sb_client.append("\t\t\t\t<property name=\"serviceUrl\" value=\"http://" + SERVER_IP + ":" + SERVER_PORT + "/t-arenalRequestsServer/service/http_client"+"\"/>\n");
    	}else{
	    	sb_server.append("\t\t<bean id=\""+beanID+"\" class=\"org.springframework.remoting.rmi.RmiProxyFactoryBean\">\n");
	    	sb_server.append("\t\t\t\t<property name=\"serviceUrl\" value=\"rmi://" + SERVER_IP +":" + SERVER_PORT + "/rmi_request"+"\"/>\n");
    		
    		sb_client.append("\t\t<bean id=\""+beanID+"\" class=\"org.springframework.remoting.rmi.RmiProxyFactoryBean\">\n");
	    	sb_client.append("\t\t\t\t<property name=\"serviceUrl\" value=\"rmi://" + SERVER_IP + ":" + SERVER_PORT + "/rmi_client"+"\"/>\n");
    	}
    	
    	sb_server.append("\t\t\t\t<property name=\"serviceInterface\" value=\"garmetix.communication.RequestServerCommunication\"/>\n");
    	sb_server.append("\t\t</bean>\n");
    	sb_server.append("</beans>\n");
    	
    	sb_client.append("\t\t\t\t<property name=\"serviceInterface\" value=\"garmetix.communication.ClientCommunication\"/>\n");
    	sb_client.append("\t\t</bean>\n");
    	sb_client.append("</beans>\n");
    	
    	// string for the implementation of connecting with the server
    	SERVER_CONNECTION = sb_server.toString();
    	
    	// string for the implementation of connecting with the client
    	CLIENT_CONNECTION = sb_client.toString();
    }
        
    /**
     * Read properties set up on the server
     */
    private Properties readProperties(File file) throws Throwable{
        Properties systemInfo = new Properties();
        BufferedReader br =  new BufferedReader(new FileReader(file));
        for(String line = br.readLine(); line != null; line = br.readLine()){
            line = line.trim();        
            if(line.length() > 0 && line.charAt(0) != '#'){ //Ignore comment lines
                // Tokens split at every '=' and empty tokens are skipped. So "a = b = c" stores
                // "b", and a line with no value, or one starting with '=', throws and exits the
                // server. Keys are lower-cased; values keep their case.
                StringTokenizer lineBreaker = new StringTokenizer(line, "=");
                try{
                    String name = lineBreaker.nextToken();
                    //Remove surrounding whitespace
                    name = name.trim();
                    name = name.toLowerCase();
                    //Retreive the value
                    String value =  lineBreaker.nextToken();
                    //Remove surrounding whitespace
                    value = value.trim();
                    systemInfo.setProperty(name, value);
                }catch(NoSuchElementException e){
                    System.out.println(
                        "Exception in Server setup -> Malformed initialisation file: " + e.toString());
                    System.exit(0);//exit on error
                }//catch	
            }//if
        }//for
        br.close();
        return systemInfo;
    }

   
    /**
     * Checks that stdout.log and stderror.log are below a certain size and 
     * restarts them empty if not - also will ask for the garbage collector to
     * be run
     */
    public void serverTimeout(){
        try{ // use try so the error log does not cause problems 
        File dir = new File(PROJECT_DIRECTORY, "logs");
        
        File stdout = new File(dir, "stdout.log");
        // The limit is 10,000,000 bytes. The new stream does not append, so the file restarts
        // empty; unlike at startup, it is not buffered.
        // The stream it replaces is closed.
        if(stdout.length() > 10000000) {
            PrintStream old = System.out;
            System.setOut(new PrintStream(new FileOutputStream(stdout), true));  
            old.close();
        }
        
            File stderr = new File(dir, "stderror.log");
        if(stderr.length() > 10000000) {
            PrintStream old = System.err;
            System.setErr(new PrintStream(new FileOutputStream(stderr), true));
            old.close();
        }
        
        // set handles to null to ease garbage collection
        dir = null; stdout = null; stderr = null;
        
        } catch(Exception e) {
            // The error log is used here because stderr itself may be the stream being replaced.
            errorLog.warning("Error while checking size of stdout.log and stderr.log " +
                             "files: " + e);
        }
        
        // ask for garbage collection
        System.gc();
    }
          
    
    //***********************************************************************************************
    //                                  GET AND SET METHODS
    //***********************************************************************************************	
    
    
    /**
     * @return project directory
     */
    private static String getProjectDirectory(){
        // Throws NullPointerException if called before initializeServer has set the directory.
        return PROJECT_DIRECTORY.getAbsolutePath();
    }
    
    /**
     * @return execution home directory (the place in which all the
     * executions information is put)
     */
    private static String getExecutionsDirectory(){
        return EXECUTIONS_DIRECTORY.getAbsolutePath();
    }
     
	/**
	 * @return Logger using system information of the server
	 */
    private static Logger getSystemLogs(){
        return systemLog;
    }
    
	/**
	 * @return Logger using errors logs of the server
	 */
    private static Logger getErrorsLogs(){
        return errorLog;
    }
       
       
    /**
     * @return the <code>ClientCommunication</code> interface that implement the methods for the client 
     */
    private static ClientCommunication getInstanceClientCommunication(){
    	return clientListener;
    }
       
	/**
	 * @return the <code>RequestServerCommunication</code> interface that implement the methods for the request servers to comuincate 
	 */
    private static RequestServerCommunication getInstanceRequestServerCommunication(){
    	return requestServerListener;
    }
    
    //***********************************************************************************************
    //                                      MAIN METHOD
    //***********************************************************************************************	
         
    public static void main(String[] args){
        try{
        	// check java version
        	String version = System.getProperty("java.version");
        	int major=0, minor=0;
        	try{
        		// The first two numbers of the version are read, e.g. "1.6.0_45" gives major 1 and
        		// minor 6 and passes, "17.0.15" gives major 17 and passes, while "1.5.0" exits.
        		String[] numbers = version.split("[._-]");
        		major = Integer.parseInt(numbers[0]);
        		minor = numbers.length > 1 ? Integer.parseInt(numbers[1]) : 0;
        		if( (major < 1) || (major == 1 && minor <= 5) ){        			
        			System.out.println("The requests server requires JVM 1.6");
        			System.exit(0);
        		}
        	}catch(NumberFormatException nfe){
        		System.out.println("Error reading jvm version: "+nfe);
        		System.exit(0);
        	}
        	
            // The security manager is installed before the server is built, so all initialization
            // runs under the active policy.
            if (System.getSecurityManager() == null){                
                System.setSecurityManager(new SecurityManager());
            } else {
            	//forces java to reread the policy files
            	Policy.getPolicy().refresh();  
            }
            
            // main always starts standalone RMI mode, with the working directory as the project
            // directory.
            new Server(false);
            
        }catch (Throwable e){
            // If the failure happens after initialization redirected stdout, this message goes to
            // logs/stdout.log, not the console.
            System.out.println(e);
            System.exit(0);
        }
    }
}
