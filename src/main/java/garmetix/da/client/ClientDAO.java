/*
 * Hibernate-backed persistence for clients. Each write runs as a TransactionAction passed to
 * Transaction.executeTransaction and is synchronized on this instance, so writes through one
 * ClientDAO never interleave. Reads open their own session, clone the results and close it;
 * getClientsWithoutIPRange instead uses the caller's session. The IIPRangeManagerDAO must be set
 * before addOrUpdateClient or setAllowClient runs, since both may call it.
 */
package garmetix.da.client;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.hibernate.Session;

import garmetix.da.IIPRangeManagerDAO;
import garmetix.da.iprange.IPRange;
import garmetix.da.util.Hibernate;
import garmetix.da.util.Transaction;
import garmetix.da.util.TransactionAction;
import garmetix.exception.CurrentOperationException;
import garmetix.language.ResourcesUtil;

class ClientDAO implements IClientDAO {

	private final String SELECT_ALL_CLIENTS = "from Client";
	private final String SELECT_CLIENT_BY_IP = "from Client as client where client.IP = ?";
	private final String SELECT_CLIENT_BY_ID = "from Client as client where client.clientUUID = ?";
	private final String SELECT_CLIENTS_WITHOUT_IP_RANGE = "from Client as client where client.range is null";
	private IIPRangeManagerDAO iprangeManagerDAO;

	public void setIprangeManagerDAO(IIPRangeManagerDAO iprangeManagerDAO) {
		this.iprangeManagerDAO = iprangeManagerDAO;
	}

	public synchronized void addOrUpdateClient(final Client client, final Report report)
			throws Throwable {
		Transaction.executeTransaction(new TransactionAction() {
			public void transaction(Session session) throws Throwable {
				Client aux = null;
				aux = (Client) session.createQuery(SELECT_CLIENT_BY_ID)
						.setString(0, client.getClientUUID()).uniqueResult();

				if (aux == null) {
					//the IP could be an old client
					if ((aux = getClientByIP(session, client.getIP())) != null) {
						// The delete is flushed at once so that the old row holding this IP is
						// gone before saveOrUpdate inserts the new client with the same IP.
						session.delete(aux);
						session.flush();
					}
					aux = client;
					IPRange iprange = null;
					//see if the client IP contains an IP range
					if ((iprange = iprangeManagerDAO.getIPRangeByIP(session,
							aux.getIP())) != null) {
						// A new client takes the allow flag of the range that contains its IP and
						// is added to both sides of the range association.
						aux.setAllow(iprange.isAllow());
						iprange.getClients().add(aux);
						aux.setRange(iprange);
					}
				} else {
					// Known UUID: the caller's object receives the stored allow flag and reports,
					// and the stored row takes the fresh IP, versions, architecture and OS, so
					// both describe the same state.
					client.setAllow(aux.isAllow());
					client.setReports(aux.getReports());
					aux.setIP(client.getIP());
					aux.setClientVersion(client.getClientVersion());
					aux.setArchitecture(client.getArchitecture());
					aux.setOS(client.getOS());
					aux.setVersionOS(client.getVersionOS());
				}

			// set in only 10 performance values, the last ones
				if (aux.getReports().size() == 10) {
					// When exactly ten reports are stored, the one with the smallest time is
					// dropped before the new report is added; for example, times 1 to 10 lose 1,
					// and the count stays at ten.
					Report oldest = null;
					for (Report temp : aux.getReports()) {
						if (oldest == null || oldest.getTime() > temp.getTime())
							oldest = temp;
					}
					aux.getReports().remove(oldest);
				}
				//set the ten last values
				aux.addReport(report);
				// let's save the client
				session.saveOrUpdate(aux);
			}
		});
	}

	/**
	 * All IPs are deleted in one transaction. The first IP that has no client stops the loop with
	 * a localized client_not_exist error.
	 */
	public synchronized void removeClients(final Locale locale,
			final Vector<String> clientsIP) throws Throwable {
		Transaction.executeTransaction(new TransactionAction() {
			public void transaction(Session session) throws Throwable {
				Client client = null;
				for (String ip : clientsIP) {
					if ((client = getClientByIP(session, ip)) == null)
						throw new CurrentOperationException(ResourcesUtil
								.getString(locale, "client_not_exist", ip));
					session.delete(client);
				}
			}
		});
	}

	public synchronized void setAllowClient(final Locale locale,
			final String ip, final boolean allow) throws Throwable {
		Transaction.executeTransaction(new TransactionAction() {
			public void transaction(Session session) throws Throwable {
				Client client = null;
				if ((client = getClientByIP(session, ip)) == null)
					throw new CurrentOperationException(ResourcesUtil
							.getString(locale, "client_not_exist", ip));
				// Allowing a client also goes through the range DAO for its IP; revoking changes
				// only the client row.
				if (allow)
					iprangeManagerDAO.setAllowIPRangeByIP(session, locale, ip);
				client.setAllow(allow);
				session.update(client);
			}
		});
	}

	/**
	 * Returns a clone made while the session is open, or null when no client has that IP. The
	 * session is closed even if the query throws.
	 */
	public Client getClient(String ip) {
		Session session = Hibernate.getSession();
		Client client;
		try {
			client = getClientByIP(session, ip);
			client = (client == null ? null : (Client) client.clone());
		} finally {
			session.close();
		}
		session = null;
		return client;
	}

	public Vector<Client> getAllClients() {
		Session session = Hibernate.getSession();
		Vector<Client> clients = new Vector<Client>();
		try {
			for (Client client : (List<Client>) session
					.createQuery(SELECT_ALL_CLIENTS).list())
				clients.add((Client) client.clone());
		} finally {
			session.close();
		}
		session = null;
		return clients;
	}

	/**
	 * Uses the caller's session and leaves it open, so the returned clients are not cloned and
	 * stay attached to it.
	 */
	public Vector<Client> getClientsWithoutIPRange(Session session) {
		return new Vector<Client>(session.createQuery(SELECT_CLIENTS_WITHOUT_IP_RANGE).list());
	}

	private Client getClientByIP(Session session, String ip) {
		return (Client) session.createQuery(SELECT_CLIENT_BY_IP)
				.setString(0, ip).uniqueResult();
	}

}
