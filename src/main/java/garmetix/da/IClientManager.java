/*
 * Client registry operations: adding or refreshing a client, removing clients or changing their
 * allow flag by IP with locale-dependent CurrentOperationException failures, and listing all,
 * authorized, unauthorized or report-age-filtered clients.
 */
package garmetix.da;

import java.util.Locale;
import java.util.Vector;

import garmetix.ClientInfo;
import garmetix.da.client.Client;
import garmetix.exception.CurrentOperationException;

public interface IClientManager {
	public Client addOrUpdateClient(int clientVersion, String clientID,
			ClientInfo clientInfo);

	public void removeClients(Locale locale, Vector<String> clientsIP)
			throws CurrentOperationException;

	public void setAllowClient(Locale locale, String ip, boolean allow)
			throws CurrentOperationException;

	public Client getClient(String ip);

	public Vector<Client> getAllClients();

	public Vector<Client> getAuthorizedClients();

	public Vector<Client> getNotAuthorizedClients();

	public Vector<Client> getClientsReportedOrNot(Long timeInMillis,
			boolean reported);
}
