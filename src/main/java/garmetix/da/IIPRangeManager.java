/*
 * Manages IP ranges: adding one, or removing several or toggling the allow flag by AddressRange,
 * each failing with a locale-dependent CurrentOperationException; ranges can also be looked up by
 * address or all listed.
 */
package garmetix.da;

import java.util.Locale;
import java.util.Vector;

import garmetix.da.iprange.AddressRange;
import garmetix.da.iprange.IPRange;
import garmetix.exception.CurrentOperationException;

public interface IIPRangeManager {

    public void addIPRange(Locale locale, final IPRange ipr) throws CurrentOperationException;

    public void removeIPRanges(Locale locale, Vector<AddressRange> addresses)
            throws CurrentOperationException;

    public void setAllowIPRange(Locale locale, AddressRange address, boolean allow)
            throws CurrentOperationException;

    public IPRange getIPRangeByAddress(AddressRange address);

    public Vector<IPRange> getAllIPRanges();
}
