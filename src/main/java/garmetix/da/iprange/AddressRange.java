package garmetix.da.iprange;

import java.io.Serializable;

/**
 * A range of IPv4 addresses, both ends included.
 */
public class AddressRange implements Serializable {

	private static final long serialVersionUID = -8187949526424938447L;

	private String initialAddress;
	private String finalAddress;

	protected AddressRange() {
	}

	public AddressRange(String initialAddress, String finalAddress) {
		this.initialAddress = initialAddress;
		this.finalAddress = finalAddress;
	}

	public String getInitialAddress() {
		return initialAddress;
	}

	public String getFinalAddress() {
		return finalAddress;
	}

	/**
	 * @return whether the address lies in this range
	 */
	public boolean belongs(String ip) {
		long address = toNumber(ip);
		return toNumber(initialAddress) <= address && address <= toNumber(finalAddress);
	}

	/**
	 * @return whether the given range lies wholly in this one
	 */
	public boolean belongs(AddressRange range) {
		return belongs(range.initialAddress) && belongs(range.finalAddress);
	}

	/**
	 * @return whether the two ranges overlap while neither holds the other
	 */
	public boolean partiallyBelongs(AddressRange range) {
		boolean overlap = toNumber(initialAddress) <= toNumber(range.finalAddress)
				&& toNumber(range.initialAddress) <= toNumber(finalAddress);
		return overlap && !belongs(range) && !range.belongs(this);
	}

	static long toNumber(String ip) {
		long number = 0;
		for (String part : ip.trim().split("\\."))
			number = number * 256 + Integer.parseInt(part);
		return number;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof AddressRange))
			return false;
		AddressRange range = (AddressRange) object;
		return initialAddress.equals(range.initialAddress) && finalAddress.equals(range.finalAddress);
	}

	@Override
	public int hashCode() {
		return initialAddress.hashCode() * 31 + finalAddress.hashCode();
	}

	@Override
	public String toString() {
		return initialAddress + " - " + finalAddress;
	}
}
