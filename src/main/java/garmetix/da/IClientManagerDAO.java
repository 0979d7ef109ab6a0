/*
 * Links clients to IP ranges and lists clients without a range inside a caller-supplied Hibernate
 * session.
 */
package garmetix.da;

import java.util.Vector;

import org.hibernate.Session;

import garmetix.da.client.Client;
import garmetix.da.iprange.IPRange;

public interface IClientManagerDAO {
    public void setIPRangeAtClient(IPRange range, Client client);

    public Vector<Client> getClientsWithoutIPRange(Session session);
}
