/*
 * Range operations that run inside a caller's Hibernate session and are keyed by a single IP
 * address string.
 */
package garmetix.da;

import java.util.Locale;

import org.hibernate.Session;

import garmetix.da.iprange.IPRange;

public interface IIPRangeManagerDAO {
    public void setAllowIPRangeByIP(Session session, Locale locale, String ip) throws Throwable;

    public IPRange getIPRangeByIP(Session session, String ip);
}
