/*
 * Checks arguments and passes IP-range operations on to the DAO given through setIprangeDAO. Any
 * failure other than CurrentOperationException comes back as a CurrentOperationException with a
 * localized message. Reads return whatever the DAO returns. getIPRangeByIP searches the session's
 * root ranges for the most nested range that holds an IP.
 */
package garmetix.da.iprange;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.hibernate.Session;

import garmetix.da.IIPRangeManager;
import garmetix.da.IIPRangeManagerDAO;
import garmetix.exception.CurrentOperationException;
import garmetix.language.ResourcesUtil;

class IPRangeManager implements IIPRangeManager, IIPRangeManagerDAO {

	/**
	 * Set only through setIprangeDAO, and every method uses it, so it must be set before any other
	 * call.
	 */
	private IIPRangeDAO iprangeDAO;
	
	public void setIprangeDAO(IIPRangeDAO iprangeDAO) {
		this.iprangeDAO = iprangeDAO;
	}

	public void addIPRange(Locale locale, IPRange ipRange) throws CurrentOperationException {
		if(ipRange == null)
			throw new CurrentOperationException(ResourcesUtil.getString(locale, "arguments_invalid"));
		else {
			try {
				// A CurrentOperationException from the DAO, such as a duplicate or overlapping
				// range, is rethrown unchanged so its message reaches the caller; anything else
				// becomes the generic add-failed message.
				iprangeDAO.saveIPRange(locale, ipRange);
			}
			catch(CurrentOperationException e) { throw e; }
			catch(Throwable e) {
				throw new CurrentOperationException(ResourcesUtil.getString(locale, "iprange_add_failed", ipRange.getAddressRange().toString()));
			}
		}
	}
	
	public void removeIPRanges(Locale locale, Vector<AddressRange> addressRanges) throws CurrentOperationException {
		// Only a null vector is refused; an empty one still runs the DAO's transaction and removes
		// nothing.
		if(addressRanges == null)
			throw new CurrentOperationException(ResourcesUtil.getString(locale, "arguments_invalid"));
		try {
			iprangeDAO.removeIPRange(locale, addressRanges);
		}
		catch(CurrentOperationException e) { throw e; }
		catch(Throwable e) {
			throw new CurrentOperationException(ResourcesUtil.getString(locale, "iprange_remove_failed"));
	 	}
	}

	public void setAllowIPRange(Locale locale, AddressRange addressRange, boolean allow) throws CurrentOperationException {
		if(addressRange == null)
			throw new CurrentOperationException(ResourcesUtil.getString(locale, "arguments_invalid"));
		try {
			iprangeDAO.setAllowIPRange(locale, addressRange, allow);
		}
		catch(CurrentOperationException e) { throw e; }
		catch(Throwable e) {
			throw new CurrentOperationException(ResourcesUtil.getString(locale, "iprange_allow_failed", addressRange.toString()));
	 	}
	}
	
	public IPRange getIPRangeByAddress(AddressRange addressRange) {
		return iprangeDAO.getIPRangeByAddress(addressRange);
	}

	public Vector<IPRange> getAllIPRanges() {
		return iprangeDAO.getAllIPRanges();
	}

	public IPRange getIPRangeByIP(Session session, String ip) {
		IPRange iprange = null;
		Iterator<IPRange> ipranges = iprangeDAO.getAllIPRanges(session).iterator();
		while(ipranges.hasNext()) {
			IPRange range = ipranges.next();
			if(range.getAddressRange().belongs(ip)) {
				iprange = range;
				ipranges = range.getSubIPRanges().iterator();
			}
		}
		return iprange;
	}
	
	/**
	 * Runs in the caller's session, so the caller owns the transaction and the commit.
	 */
	public void setAllowIPRangeByIP(Session session, Locale locale, String ip) throws Throwable {
		iprangeDAO.setAllowIPRangeByIP(session, locale, ip);
	}
	
}
