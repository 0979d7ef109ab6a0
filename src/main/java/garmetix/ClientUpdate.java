package garmetix;

import java.io.Serializable;

import garmetix.da.iprange.AddressRange;

/**
 * The client version that the clients of an address range must run.
 */
public class ClientUpdate implements Serializable {

	private static final long serialVersionUID = 5196541790716372458L;

	private AddressRange addressRange;
	private int clientVersion;

	public ClientUpdate(AddressRange addressRange, int clientVersion) {
		this.addressRange = addressRange;
		this.clientVersion = clientVersion;
	}

	public AddressRange getAddressRange() {
		return addressRange;
	}

	public int getClientVersion() {
		return clientVersion;
	}
}
