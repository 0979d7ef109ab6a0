/*
 * Serves remote client calls from the parsed metric bounds, the scheduler and an optional
 * technology store. It works out each caller's IP through getClientRemoteIP. Version updates are
 * kept by address range and sent at the head of each work unit. The hosts that call the helper
 * overload of getDataUnit are recorded, which lets later calls from those hosts keep the client IP
 * they report.
 */
package garmetix.requestserver;

import java.rmi.server.RemoteServer;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import garmetix.ClientInfo;
import garmetix.ClientUpdate;
import garmetix.communication.ClientCommunication;
import garmetix.da.iprange.AddressRange;
import garmetix.exception.RequestServerNotHelpException;
import garmetix.idle.metrics.MetricBounds;
import garmetix.technology.WorkStation;
import garmetix.util.Util;

/**
 * Receives remote client calls and passes them to the scheduler, preferring the RMI caller's host
 * over any IP the client reports, except in the calls a request server helping this one relays
 * for its clients.
 */
public class ClientListener implements ClientCommunication {

	/**
	 * Parsed once in the constructor from the server properties; a missing property makes
	 * parseDouble throw, so construction fails.
	 */
	private double cpuIdlePercBound;
	private double keyboardMouseIdleTimeBound;
	private double mainMemoryUseBound;
	private double swapMemoryBound;
    
	private Server server;
	private Scheduler scheduler;
	private TechnologyManager technology;
	/**
	 * Swapped for a new table by removeClientsUpdates. When ranges overlap, which update an IP
	 * gets depends on Hashtable key order.
	 */
	private Hashtable<AddressRange, ClientUpdate> clientsUpdates;
	/**
	 * Entries are only ever added, so a host stays a helper for the life of this listener.
	 */
	private Vector<String> helpingServers;
    private Logger systemLog;
    private Logger errorLog;

	public ClientListener(Server server, Properties serverProperties, Scheduler scheduler,
            Logger systemLog, Logger errorLog) {

		this.cpuIdlePercBound = Double.parseDouble(serverProperties.getProperty("requestserver.cpu.idle.perc.bound"));
		this.keyboardMouseIdleTimeBound = Double.parseDouble(serverProperties.getProperty("requestserver.keyboard.mouse.idle.time.bound"));
		this.mainMemoryUseBound = Double.parseDouble(serverProperties.getProperty("requestserver.ram.memory.use.bound"));
		this.swapMemoryBound = Double.parseDouble(serverProperties.getProperty("requestserver.swap.memory.use.bound"));
		this.clientsUpdates = new Hashtable<AddressRange, ClientUpdate>();
		this.helpingServers = new Vector<String>();
		this.systemLog = systemLog;
        this.errorLog = errorLog;
		this.server = server;
		this.scheduler = scheduler;
		this.scheduler.setClientListener(this);
		// If TechnologyManager cannot be built, technology stays null and
		// sendTechnologyInformation returns 0.
		try {
            this.technology = new TechnologyManager();
            systemLog.info("The Technology applicattion is enabled");
        }
        catch (Throwable e) {
            this.technology = null;
            systemLog.warning("The Technology applicattion is disabled");
        }
    }

    public boolean isConnected() {
		return true;
	}
	
	public MetricBounds getMetricBounds() {
        return new MetricBounds(this.cpuIdlePercBound, this.keyboardMouseIdleTimeBound, 
        		this.mainMemoryUseBound, this.swapMemoryBound);
    }

    public Vector getDataUnit(int clientVersion, String clientID, Properties informations) {

        // Passing null means only the RMI caller's host counts. Outside a remote call the error is
        // logged and the IP is null.
        String clientIP = getClientRemoteIP(null);
        
        // obtener el objeto que contiene la información del cliente
        informations.remove("clientIP");
        // Replaces any IP the client reported with the resolved one before ClientInfo is built.
        informations.put("clientIP", clientIP);
        ClientInfo clientInfo = new ClientInfo(informations);
        
        // generar unidad de trabajo
        Vector unit = scheduler.generateDataUnit(clientVersion, clientID, clientInfo);
        // An empty vector when the scheduler has no unit, so inserting at index 0 always works.
        if(unit == null)
            unit = new Vector();

        // Element 0 is the update for the client's range, or null if none, and the unit shifts up
        // by one. A unit [u] becomes [update, u].
        unit.add(0, getClientUpdateByIP(clientIP));
        return unit;
    }

    public Vector getDataUnit(Long executionID, Float clientAveRequestsTime, ClientInfo clientInfo)
            throws RequestServerNotHelpException {

        Vector unit = null;

        // Only a request server helping this one calls this overload. The calls it relays for its
        // clients come from its host and carry the client's IP, which getClientRemoteIP keeps.
        String helperIP = getClientRemoteIP(null);
        if(helperIP != null && !helpingServers.contains(helperIP))
            helpingServers.add(helperIP);

        // generar unidad de trabajo
        if ((unit = scheduler.generateDataUnit(executionID, clientAveRequestsTime, clientInfo)) == null)
            unit = new Vector();

        // Unlike the other overload, no client update is put at the head.
        return unit;
    }

    public void sendResults(ClientInfo clientInfo, Long unitID, Long executionID, Vector results, Vector dynamicInformation) {

    	// completar el objeto con la información del cliente
        clientInfo.setIP(getClientRemoteIP(clientInfo.getIP()));
    	
        // aviso de recibido de resultados
        systemLog.info(clientInfo.getIP()+" Results set received. UnitID: "+unitID+" ExecutionID: "+executionID);

        // Null and empty result sets are only logged; only a non-empty set reaches the scheduler.
        if(results == null) {
            errorLog.warning("Null Results set received");
        }
        else if(results.size() == 0) {
            errorLog.warning("Results Vector size 0");
        }
        else
            scheduler.handleResults(clientInfo, unitID, executionID, results, dynamicInformation);

        // liberar memoria
        System.gc();
    }

    public Vector getAlgorithm(String clientIP, Long executionID) {
        return scheduler.getAlgorithm(getClientRemoteIP(clientIP), executionID);
    }

    public Long getExtension(String clientIP, Long unitID, Long executionID) {
        return scheduler.getExtension(getClientRemoteIP(clientIP), unitID, executionID);
    }
    
    public void sendAlgorithmError(String clientIP, Long unitID, Long executionID, String error) {
        scheduler.sendAlgorithmError(getClientRemoteIP(clientIP), unitID, executionID, error);
    }

	public void reportException(String clientIP, String exception) {
		errorLog.severe(getClientRemoteIP(clientIP)+
                "\tException at client - "+exception);
    }

    /**
     * Returns 0 when the host is unknown, technology is disabled, or adding the information
     * throws, which is logged.
     */
    public int sendTechnologyInformation(WorkStation station) {
        String ip = getClientRemoteIP(null);
        if(ip != null && technology != null) {
            try {
                return technology.addTechnologyInformation(ip, station);
            }
            catch (Throwable e) {
                Util.printExceptionToLog(errorLog, e);
                return 0;
            }
        }
        else
            return 0;
    }
    
    public void serverTimeout() {
        server.serverTimeout();
    }

    /**
     * Replaces the stored update only when none exists for the range or its version differs. With
     * v3 stored, a new v3 is ignored and a v4 replaces it.
     */
    public synchronized void addClientUpdate(ClientUpdate update) {
    	ClientUpdate existingUpdate = clientsUpdates.get(update.getAddressRange());
    	if(existingUpdate == null || existingUpdate.getClientVersion() != update.getClientVersion()) {
    		clientsUpdates.remove(update.getAddressRange()); // eliminar si existe
        	clientsUpdates.put(update.getAddressRange(), update);
        	systemLog.info("New Client version added: "+update.getClientVersion());
    	}
    }

    public synchronized void removeClientsUpdates() {
        // A fresh table rather than a clear, under the same lock as additions and lookups.
        clientsUpdates = new Hashtable<AddressRange, ClientUpdate>();
        systemLog.info("Clients updates has been removed");
    }
    
    /**
     * Synchronized like the add and remove methods, so the key scan never runs while they change
     * the table.
     */
    private synchronized ClientUpdate getClientUpdateByIP(String ip) {
        for (AddressRange range : clientsUpdates.keySet())
        	if(range.belongs(ip))
        		return clientsUpdates.get(range);
        
        return null;
    }

    private String getClientRemoteIP(String clientIP) {
		try {
			String host = RemoteServer.getClientHost();
			// a call relayed by a helping request server keeps the IP of the client it relays
			if(clientIP != null && helpingServers.contains(host))
				return clientIP;
			return host;
		}
		catch (Exception e) {
			if(clientIP == null)
				Util.printExceptionToLog(errorLog, e);
			return clientIP;
		}
    }
    
}
