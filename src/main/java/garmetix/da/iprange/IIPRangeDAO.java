package garmetix.da.iprange;

import java.util.Locale;
import java.util.Vector;

import org.hibernate.Session;

/**
 * Methods taking a Session work inside the caller's session; the others open their own. Getters
 * without a Session return clones, not the stored objects.
 */
interface IIPRangeDAO {

	// insertar en BD el rango
	void saveIPRange(Locale locale, IPRange range) throws Throwable;
	
	// eliminar de BD los rangos
	void removeIPRange(Locale locale, Vector<AddressRange> ranges) throws Throwable;

	// validar/invalidar para BD el rango
	void setAllowIPRange(Locale locale, AddressRange range, boolean allow) throws Throwable;
	
	// validar para BD un cliente
	void setAllowIPRangeByIP(Session session, Locale locale, String ip) throws Throwable;
	
	// obtener una clonación del rango por su dirección, o null si no existe
	IPRange getIPRangeByAddress(AddressRange range);
	
	// obtener clonaciones de los rango
	Vector<IPRange> getAllIPRanges();

	// obtener rangos de BD
	Vector<IPRange> getAllIPRanges(Session session);

}
