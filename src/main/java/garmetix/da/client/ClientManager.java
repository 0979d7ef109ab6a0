/*
 * Wraps IClientDAO for the rest of the application. It turns the DAO's Throwable failures into
 * logged errors and CurrentOperationException with localized messages, and it derives filtered
 * client lists in memory from getAllClients. It also implements IClientManagerDAO by setting the
 * range on the given object and by delegating unranged lookups. errorLog and clientDAO come
 * through setters and must be set before use.
 */
package garmetix.da.client;

import java.util.Locale;
import java.util.Vector;
import java.util.logging.Logger;

import org.hibernate.Session;

import garmetix.ClientInfo;
import garmetix.da.IClientManager;
import garmetix.da.IClientManagerDAO;
import garmetix.da.iprange.IPRange;
import garmetix.exception.CurrentOperationException;
import garmetix.language.ResourcesUtil;
import garmetix.util.Util;

class ClientManager implements IClientManager, IClientManagerDAO {

    private Logger errorLog;
    private IClientDAO clientDAO;
    /**
     * IPs whose registration threw. For these, addOrUpdateClient returns null without touching the
     * database for the rest of this object's life, because nothing in this class removes entries.
     */
    private Vector<String> clientsAddedFailed = new Vector<String>();

    public void setErrorLog(Logger errorLog) {
        this.errorLog = errorLog;
    }

    public void setClientDAO(IClientDAO clientDAO) {
        this.clientDAO = clientDAO;
    }

    /**
     * Returns the Client built here, which the DAO may update with the stored allow flag and
     * reports, or null after a failure.
     */
    public Client addOrUpdateClient(int clientVersion, String clientID, ClientInfo clientInfo) {
        if (clientsAddedFailed.contains(clientInfo.getIP()))
            return null;
        Client client = new Client(clientVersion, clientID, clientInfo.getIP(), clientInfo.getOS(), 
                clientInfo.getVersionOS(), clientInfo.getArchitectureOS());
        try {
            clientDAO.addOrUpdateClient(client, new Report(clientInfo.getJVMMemory(), clientInfo
                    .getCpuMFLOPS()));
        } catch (Throwable e) {
            Util.printExceptionToLog(errorLog, "The client: " + clientID + " ------ "
                    + clientInfo.getIP(), e);
            clientsAddedFailed.add(clientInfo.getIP());
            client = null;
        }
        return client;
    }

    @Override
    public void removeClients(Locale locale, Vector<String> clientsIP)
            throws CurrentOperationException {
        // CurrentOperationException is rethrown as it is, keeping its localized message. Any other
        // failure is logged and replaced with a generic localized one.
        try {
            clientDAO.removeClients(locale, clientsIP);
        } catch (CurrentOperationException e) {
            throw e;
        } catch (Throwable e) {
            Util.printExceptionToLog(errorLog, e);
            throw new CurrentOperationException(ResourcesUtil.getString(locale, "client_remove_failed"));
        }
    }

    @Override
    public void setAllowClient(Locale locale, String ip, boolean allow)
            throws CurrentOperationException {
        try {
            clientDAO.setAllowClient(locale, ip, allow);
        } catch (CurrentOperationException e) {
            throw e;
        } catch (Throwable e) {
            Util.printExceptionToLog(errorLog, e);
            throw new CurrentOperationException(ResourcesUtil.getString(locale, "client_allow_failed", ip));
        }
    }

    public Client getClient(String ip) {
        return clientDAO.getClient(ip);
    }

    public Vector<Client> getAllClients() {
        return clientDAO.getAllClients();
    }

    public Vector<Client> getAuthorizedClients() {
        // Authorized means allow is true, so clients whose allow is false are removed.
        return getAuthorizedOrNotClients(false);
    }

    public Vector<Client> getNotAuthorizedClients() {
        return getAuthorizedOrNotClients(true);
    }

    /**
     * Clients without reports are kept either way. With reported true, clients whose last report
     * is older than timeInMillis are removed. For example, with a limit of 60000 and a last report
     * 90000 ms ago, 90000 > 60000 is true, which equals reported, so that client is dropped; with
     * reported false it would be kept.
     */
    public Vector<Client> getClientsReportedOrNot(Long timeInMillis, boolean reported) {
        long time;
        long currentTime = System.currentTimeMillis();
        Vector<Client> clients = getAllClients();
        for (int i = 0; i < clients.size(); i++) {
            Client client = clients.get(i);
            if (!client.getReports().isEmpty()) {
                time = currentTime - client.getLastReport().getTime();
                if ((time > timeInMillis) == reported)
                    clients.remove(i--);
            }
        }
        return clients;
    }

    // removes the clients whose allow flag equals the given value
    private Vector<Client> getAuthorizedOrNotClients(boolean removeAllowed) {
        Vector<Client> clients = getAllClients();
        for (int i = 0; i < clients.size(); i++) {
            Client client = clients.get(i);
            if (client.isAllow() == removeAllowed) {
                clients.remove(i);
                // Stepping i back revisits the index that the next client shifted into after the
                // removal.
                i--;
            }
        }
        return clients;
    }

    /**
     * Only sets the field on the given object; nothing is saved here.
     */
    public void setIPRangeAtClient(IPRange range, Client client) {
        client.setRange(range);
    }

    public Vector<Client> getClientsWithoutIPRange(Session session) {
        return clientDAO.getClientsWithoutIPRange(session);
    }
}
