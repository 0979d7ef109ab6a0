package garmetix.da.iprange;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import garmetix.da.client.Client;

/**
 * A rule that allows or denies the clients of an address range. Ranges form a tree: a range lies
 * inside its parent (rootRange) and holds its sub-ranges.
 */
public class IPRange implements Comparable<IPRange>, Serializable, Cloneable {

	private static final long serialVersionUID = 4830711651346785140L;

	private Long id;
	private String name;
	private AddressRange addressRange;
	private boolean allow;
	private Set<Client> clients = new HashSet<Client>();
	private Set<IPRange> subIPRanges = new HashSet<IPRange>();
	private IPRange rootRange;

	protected IPRange() {
	}

	public IPRange(String name, AddressRange addressRange, boolean allow) {
		this.name = name;
		this.addressRange = addressRange;
		this.allow = allow;
	}

	public String getName() {
		return name;
	}

	public AddressRange getAddressRange() {
		return addressRange;
	}

	public boolean isAllow() {
		return allow;
	}

	/**
	 * Sets the flag of this range alone.
	 */
	public void setAllow(boolean allow) {
		this.allow = allow;
	}

	/**
	 * Sets the flag of this range and, when propagate, of its clients and of every sub-range
	 * and their clients.
	 */
	public void setAllow(boolean allow, boolean propagate) {
		this.allow = allow;
		if (propagate) {
			for (Client client : clients)
				client.setAllow(allow);
			for (IPRange range : subIPRanges)
				range.setAllow(allow, true);
		}
	}

	public Set<Client> getClients() {
		return clients;
	}

	public Set<IPRange> getSubIPRanges() {
		return subIPRanges;
	}

	public IPRange getParentIPRange() {
		return rootRange;
	}

	/**
	 * Joins this range to the new parent's sub-ranges. The old parent's set is left as it is, as
	 * the caller may be iterating it.
	 */
	public void setParentIPRange(IPRange parent) {
		rootRange = parent;
		if (parent != null)
			parent.subIPRanges.add(this);
	}

	/**
	 * @return the clients of this range and of every sub-range
	 */
	public Vector<Client> getAllClients() {
		Vector<Client> all = new Vector<Client>(clients);
		for (IPRange range : subIPRanges)
			all.addAll(range.getAllClients());
		return all;
	}

	/**
	 * Empties the client sets of this range and of every sub-range.
	 */
	public void removeAllClients() {
		clients.clear();
		for (IPRange range : subIPRanges)
			range.removeAllClients();
	}

	public int compareTo(IPRange range) {
		int compare = Long.compare(AddressRange.toNumber(addressRange.getInitialAddress()),
				AddressRange.toNumber(range.addressRange.getInitialAddress()));
		return compare != 0 ? compare : Long.compare(AddressRange.toNumber(addressRange.getFinalAddress()),
				AddressRange.toNumber(range.addressRange.getFinalAddress()));
	}

	/**
	 * A detached copy of this range and its subtree, with plain collections, that can cross RMI.
	 */
	@Override
	public Object clone() {
		try {
			IPRange copy = (IPRange) super.clone();
			copy.rootRange = null;
			copy.clients = new HashSet<Client>();
			for (Client client : clients) {
				Client clientCopy = (Client) client.clone();
				clientCopy.setRange(copy);
				copy.clients.add(clientCopy);
			}
			copy.subIPRanges = new HashSet<IPRange>();
			for (IPRange range : subIPRanges)
				((IPRange) range.clone()).setParentIPRange(copy);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return addressRange.toString();
	}
}
