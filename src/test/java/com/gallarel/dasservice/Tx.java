package com.gallarel.dasservice;

import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Runs a piece of work in a transaction of the factory's current session, as a caller of the
 * services does: committed when it returns, rolled back when it throws.
 */
public class Tx {

	public interface Work<T> {
		T run() throws Exception;
	}

	public static <T> T in(SessionFactory sf, Work<T> work) throws Exception {
		// Uses the factory's current session, so the services called inside work in this same
		// transaction.
		Transaction tx = sf.getCurrentSession().beginTransaction();
		try {
			T result = work.run();
			tx.commit();
			return result;
		}
		catch (Exception e) {
			// Only an Exception triggers the rollback; it is rethrown unchanged.
			tx.rollback();
			throw e;
		}
	}

	/**
	 * In a transaction of the platform's default factory.
	 */
	public static <T> T platform(Work<T> work) throws Exception {
		return in(DASSessionFactoryRegister.getDefaultSessionFactory(), work);
	}
}
