/*
 * Checks address ranges, compared as numbers, for containment, partial overlap and equality. It
 * also checks IP range trees: allow settings reach sub ranges and clients only when asked, clones
 * rebuild the back links, and clients can be removed.
 */
package garmetix.da.iprange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import garmetix.da.client.Client;

public class AddressRangeTest {

	private final AddressRange net = new AddressRange("10.0.0.0", "10.0.255.255");

	@Test
	public void containmentAndOverlap() {
		assertTrue(net.belongs("10.0.3.7"));
		assertTrue(net.belongs("10.0.255.255"));
		assertFalse(net.belongs("10.1.0.0"));
		// numeric, not textual: 10.0.10.1 lies above 10.0.9.1
		assertTrue(new AddressRange("10.0.9.1", "10.0.10.1").belongs("10.0.9.200"));

		AddressRange inner = new AddressRange("10.0.1.0", "10.0.1.255");
		// across runs past the end of net, so it overlaps net without lying inside it.
		AddressRange across = new AddressRange("10.0.255.0", "10.1.0.255");
		assertTrue(net.belongs(inner));
		assertFalse(inner.belongs(net));
		assertFalse(net.belongs(across));
		assertTrue(net.partiallyBelongs(across));
		assertTrue(across.partiallyBelongs(net));
		// A range wholly inside another, or one disjoint from it, is not a partial overlap.
		assertFalse(net.partiallyBelongs(inner));
		assertFalse(inner.partiallyBelongs(net));
		assertFalse(inner.partiallyBelongs(new AddressRange("10.0.2.0", "10.0.2.255")));

		assertEquals(new AddressRange("10.0.0.0", "10.0.255.255"), net);
		assertEquals(new AddressRange("10.0.0.0", "10.0.255.255").hashCode(), net.hashCode());
	}

	@Test
	public void treeAllowPropagation() {
		IPRange parent = new IPRange("net", net, true);
		IPRange child = new IPRange("lab", new AddressRange("10.0.1.0", "10.0.1.255"), true);
		child.setParentIPRange(parent);
		Client a = new Client(1, "a", "10.0.0.5", "Linux", "6", "amd64");
		Client b = new Client(1, "b", "10.0.1.5", "Linux", "6", "amd64");
		a.setAllow(true);
		b.setAllow(true);
		parent.getClients().add(a);
		child.getClients().add(b);
		assertEquals(2, parent.getAllClients().size());

		// Without the second argument only the parent changes; with true, the setting reaches the
		// child range and the clients of both levels.
		parent.setAllow(false);
		assertTrue(child.isAllow());
		assertTrue(a.isAllow());

		parent.setAllow(false, true);
		assertFalse(child.isAllow());
		assertFalse(a.isAllow());
		assertFalse(b.isAllow());

		// The clone copies the child range too, linking the copy to the cloned parent and its
		// client to the copied range.
		IPRange copy = (IPRange) parent.clone();
		IPRange childCopy = copy.getSubIPRanges().iterator().next();
		assertTrue(childCopy != child);
		assertTrue(childCopy.getParentIPRange() == copy);
		assertTrue(childCopy.getClients().iterator().next().getRange() == childCopy);

		parent.removeAllClients();
		assertTrue(parent.getAllClients().isEmpty());
		assertTrue(parent.compareTo(child) < 0);
	}
}
