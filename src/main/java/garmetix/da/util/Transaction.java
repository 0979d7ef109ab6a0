package garmetix.da.util;

import org.hibernate.Session;

/**
 * Runs an action in a session and a transaction of its own.
 */
public class Transaction {

	/**
	 * Commits when the action ends; rolls back and rethrows when it fails. The session is always
	 * closed.
	 */
	public static void executeTransaction(TransactionAction action) throws Throwable {
		Session session = Hibernate.getSession();
		org.hibernate.Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			action.transaction(session);
			transaction.commit();
		} catch (Throwable e) {
			if (transaction != null && transaction.isActive())
				transaction.rollback();
			throw e;
		} finally {
			session.close();
		}
	}
}
