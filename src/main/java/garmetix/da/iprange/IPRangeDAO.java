package garmetix.da.iprange;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;

import garmetix.da.IClientManagerDAO;
import garmetix.da.client.Client;
import garmetix.da.util.Hibernate;
import garmetix.da.util.Transaction;
import garmetix.da.util.TransactionAction;
import garmetix.exception.CurrentOperationException;
import garmetix.language.ResourcesUtil;

/**
 * Writing methods are synchronized so two calls in this process cannot check and relink the range
 * tree at the same time.
 */
class IPRangeDAO implements IIPRangeDAO {

	// sentencias de mantenimiento de rango
	private final String SELECT_IP_RANGES_ROOT = "from IPRange as iprange "+
		"where iprange.rootRange is null";
	private final String SELECT_IP_RANGES_BY_ADDRESS = "from IPRange as iprange "+
		"where iprange.addressRange.initialAddress = ? and iprange.addressRange.finalAddress = ?";
	
	// DAO's de los que se depede
	private IClientManagerDAO clientManagerDAO;
	
	public void setClientManagerDAO(IClientManagerDAO clientManagerDAO) {
		this.clientManagerDAO = clientManagerDAO;
	}

	public synchronized void saveIPRange(final Locale locale, final IPRange iprange) throws Throwable {
	
		Transaction.executeTransaction(new TransactionAction() {
			public void transaction(Session session) throws Throwable {
				
				// vaciar las referencias a padre, clientes e hijos del rango
				iprange.setParentIPRange(null);
				// Children and clients passed in are dropped; both are rebuilt below from the
				// stored tree.
				iprange.getClients().removeAll(iprange.getClients());
				iprange.getSubIPRanges().removeAll(iprange.getSubIPRanges());
				
				Collection<Client> clients = clientManagerDAO.getClientsWithoutIPRange(session);
				IPRange parentIPRange = null;
				// The walk starts at the roots. When a range contains the new one, the walk
				// restarts on that range's children, so parentIPRange ends as the deepest container.
				// Ranges the new one contains are found at the level where the walk stops.
				Iterator<IPRange> ipranges = getAllIPRanges(session).iterator();
				while( ipranges.hasNext() ) {
					IPRange currentIPRange = ipranges.next();
					if( currentIPRange.getAddressRange().equals(iprange.getAddressRange()) ) { // ya existe un rango igual
						throw new CurrentOperationException(ResourcesUtil.getString(locale, "iprange_exist", 
								new String[] {iprange.getName(), iprange.toString()}));
					}
					else if( currentIPRange.getAddressRange().belongs(iprange.getAddressRange()) ) { // es padre
						// comprobar corrección en permiso
						parentIPRange = currentIPRange;
						ipranges = null;
						ipranges = currentIPRange.getSubIPRanges().iterator(); // seguir buscando entre los hijos
						// Allowing the new range also allows every range on the path down to it.
						if(iprange.isAllow() && !currentIPRange.isAllow())
							currentIPRange.setAllow(true); // si se permite un rango se permiten sus padres
					}
					else if( iprange.getAddressRange().belongs(currentIPRange.getAddressRange()) ) { // es hijo
						// comprobar corrección en permiso
						if(!iprange.isAllow() && currentIPRange.isAllow())
							// si un rango no se permite, cada rango que padre debe ser negado también
							// lo que quiere decir que sus clientes asociados también
							currentIPRange.setAllow(false, true);
						else if(iprange.isAllow() && !currentIPRange.isAllow())
							// si rango a enlazar se permite y referencia a rango que no lo hace, cambiar dicha referencia
							currentIPRange.setAllow(true, false);
						// A range contained in the new one at this level becomes its child.
						currentIPRange.setParentIPRange(iprange);
					}
					else if( currentIPRange.getAddressRange().partiallyBelongs(iprange.getAddressRange()) )
						throw new CurrentOperationException(ResourcesUtil.getString(locale, "iprange_not_correct")); // es incorrecto si hay un solapamiento
					currentIPRange = null;
				}
				
				// cargarse la referencia a padre 
				iprange.setParentIPRange(parentIPRange);
				
				// cargar clientes que pertenecen al rango
				if(parentIPRange != null) {
					// With a parent, only the parent's own clients are candidates. Without one,
					// only clients that have no range are candidates. Clients already inside a
					// contained child range keep that range.
					clients = null;
					clients = parentIPRange.getClients(); 
				}
				for(Client client : clients) {
					if(iprange.getAddressRange().belongs(client.getIP())) {
						iprange.getClients().add(client);
						clientManagerDAO.setIPRangeAtClient(iprange, client);
						// A denied range always denies its clients. An allowed range allows them
						// only at top level; under a parent their flag is left as it was.
						if(!iprange.isAllow())
							client.setAllow(false); // denegarlo
						else if(parentIPRange == null)
							client.setAllow(true); // permitirlo solo si no hay padre
					}
					client = null;
				}
				// the clients taken leave the parent
				if(parentIPRange != null)
					parentIPRange.getClients().removeAll(iprange.getClients());
				
				try {
					session.save(iprange);
					session.flush();
				}
				catch(ConstraintViolationException e) { 
					throw new CurrentOperationException(ResourcesUtil.getString(locale, "iprange_exist", 
							new String[] {iprange.getName(), iprange.toString()}));
				}
				catch(Throwable e) {throw e;}
			}});
	}

	public synchronized void removeIPRange(final Locale locale, final Vector<AddressRange> addressRanges) throws Throwable {
	
		Transaction.executeTransaction(new TransactionAction() {
			public void transaction(Session session) throws Throwable {

				// All ranges are removed in one transaction. A missing range throws, and the rest
				// of the list is not processed.
				for(AddressRange addressRange : addressRanges) {
					
					// obtener rango
					IPRange iprange = getIPRangeByAddress(session, addressRange);
					if( iprange == null )
						throw new CurrentOperationException(ResourcesUtil.getString(locale, "iprange_not_exist", addressRange.toString()));
					
					// reasignar clientes y enlaces a su padre
					IPRange parentRange = iprange.getParentIPRange();
					// The parent takes over the clients, and the range is unlinked from the parent
					// before it is deleted.
					if(parentRange != null) { // poner los clientes al padre, y quitarse de de referencia al hijo
						for(Client client : iprange.getAllClients()) {
							clientManagerDAO.setIPRangeAtClient(parentRange, client);
							parentRange.getClients().add(client);
						}
						parentRange.getSubIPRanges().remove(iprange);
						iprange.setParentIPRange(null);
						session.update(parentRange);
					}
					else  // si no tiene padre denegar sus miembros
						for(Client client : iprange.getAllClients()) {
							client.setAllow(false);
							clientManagerDAO.setIPRangeAtClient(null, client);
						}
					
					// borrar el rango y coleccion=> borrar todo arbol
					iprange.removeAllClients();
					session.delete(iprange);
				}
			}});
	}
	
	public synchronized void setAllowIPRange(final Locale locale, final AddressRange addressRange, final boolean allow) throws Throwable {
	
		Transaction.executeTransaction(new TransactionAction() {
			public void transaction(Session session) throws Throwable {
				
				// obtener rango
				IPRange iprange = getIPRangeByAddress(session, addressRange);
				if( iprange == null )
					throw new CurrentOperationException(ResourcesUtil.getString(locale, "iprange_not_exist", addressRange.toString()));
				
				// setear permiso
				iprange.setAllow(allow, true);
				
				session.update(iprange);
			}});		
	}

	/**
	 * Runs inside the caller's session. The walk descends the same way as saveIPRange and keeps
	 * the deepest range that contains ip.
	 */
	public synchronized void setAllowIPRangeByIP(Session session, Locale locale, String ip) throws Throwable {

		// buscar el rango
		IPRange iprange = null;
		Iterator<IPRange> ranges = getAllIPRanges(session).iterator();
		while(ranges.hasNext()) {
			IPRange range = ranges.next();
			if(range.getAddressRange().belongs(ip)) {
				iprange = range;
				ranges = range.getSubIPRanges().iterator();
			}
		}
		if(iprange == null)
			throw new CurrentOperationException(ResourcesUtil.getString(locale, "iprange_client_not_exist", ip));
		// permitir rango y padres
		while( iprange.getParentIPRange() != null && !iprange.isAllow() ) {
			iprange.setAllow(true);
			iprange = iprange.getParentIPRange();
		}
		iprange.setAllow(true);
		session.update(iprange);
	}

	/**
	 * Uses a short-lived session of its own. The clone stays usable after the session is closed.
	 */
	public IPRange getIPRangeByAddress(AddressRange addressRange){

		Session session = Hibernate.getSession();
		IPRange iprange;
		try {
			iprange = getIPRangeByAddress(session, addressRange);
			iprange = (iprange==null)? null:(IPRange)iprange.clone();
		} finally {
			session.close();
		}
		session = null;

		return iprange;
	}
	
	public Vector<IPRange> getAllIPRanges() {
		Session session = Hibernate.getSession();
		Vector<IPRange> ipranges = new Vector<IPRange>();
		try {
			Object[] arrays = getAllIPRanges(session).toArray();
			// Sorts by the natural order of IPRange, so IPRange must be Comparable or this throws
			// ClassCastException.
			Arrays.sort(arrays);
			for(Object object : arrays)
				ipranges.add((IPRange)((IPRange)object).clone());
		} finally {
			session.close();
		}
		session = null;
		return ipranges;
	}

	public Vector<IPRange> getAllIPRanges(Session session) {

		return new Vector<IPRange>(session.createQuery(SELECT_IP_RANGES_ROOT).list());
	}

	private IPRange getIPRangeByAddress(Session session, AddressRange addressRange) {

		// A null range returns null without a query. uniqueResult throws if more than one row
		// matches.
		return (addressRange!=null)? 
				(IPRange)session.createQuery(SELECT_IP_RANGES_BY_ADDRESS)
				.setString(0, addressRange.getInitialAddress())	.setString(1, addressRange.getFinalAddress())
				.uniqueResult():null;
	}

}
