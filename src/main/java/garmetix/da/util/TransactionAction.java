package garmetix.da.util;

import org.hibernate.Session;

/**
 * The work of one transaction.
 */
public interface TransactionAction {

	void transaction(Session session) throws Throwable;
}
