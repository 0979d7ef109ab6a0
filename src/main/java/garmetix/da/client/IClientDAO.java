/*
 * Package-private persistence contract behind ClientManager. Its write methods declare Throwable,
 * leaving logging and translation to the caller, and getClientsWithoutIPRange works inside a
 * caller-supplied session.
 */
package garmetix.da.client;

import java.util.Locale;
import java.util.Vector;

import org.hibernate.Session;

interface IClientDAO {
    public void addOrUpdateClient(Client client, Report report) throws Throwable;

    public void removeClients(Locale locale, Vector<String> clientsIP) throws Throwable;

    public void setAllowClient(Locale locale, String ip, boolean allow) throws Throwable;

    public Client getClient(String ip);

    public Vector<Client> getAllClients();

    public Vector<Client> getClientsWithoutIPRange(Session session);
}
