/*
 * Checks two pieces of Hibernate glue. MatrixInterceptor gives an entity name only for a
 * DataObject. ExceptionHandler.convertException turns an exception into an AppException whose code
 * depends on the exception's class, and whose cause is the very exception passed in.
 */
package com.gallarel.dasservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.gallarel.app.api.AppException;
import com.gallarel.dataservice.hibernate.MatrixInterceptor;

import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.LazyInitializationException;
import org.hibernate.MappingException;
import org.hibernate.ObjectDeletedException;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.QueryException;
import org.hibernate.StaleObjectStateException;
import org.hibernate.TransientObjectException;
import org.hibernate.cache.CacheException;
import org.hibernate.exception.JDBCConnectionException;
import org.hibernate.hql.ast.QuerySyntaxException;
import org.junit.Test;

public class HibernateGlueTest {

	@Test
	public void interceptorNamesDataObjectsOnly() {
		MatrixInterceptor interceptor = new MatrixInterceptor();
		// The List DataObject from DASHelper.getList gets a name; any other object, such as a
		// plain String, gets null.
		assertEquals("shareliberaries.internalobject.List", interceptor.getEntityName(DASHelper.getList()));
		assertNull(interceptor.getEntityName("not a DataObject"));
	}

	@Test
	public void eachExceptionGetsItsCode() {
		// Each Hibernate subclass has a code of its own instead of the 302 of plain
		// HibernateException, and an exception from outside Hibernate gets 312.
		Object[][] cases = {
				{ new MappingException("m"), 301 },
				{ new ObjectNotFoundException(1L, "E"), 303 },
				{ new ObjectDeletedException("d", 1L, "E"), 304 },
				{ new StaleObjectStateException("E", 1L), 305 },
				{ new TransientObjectException("t"), 306 },
				{ new QuerySyntaxException("q"), 307 },
				{ new QueryException("q"), 308 },
				{ new LazyInitializationException("l"), 309 },
				{ new CacheException("c"), 310 },
				{ new JDBCConnectionException("j", new SQLException()), 311 },
				{ new HibernateException("h"), 302 },
				{ new IllegalStateException("i"), 312 } };
		for (Object[] c : cases) {
			AppException converted = ExceptionHandler.convertException((Exception) c[0]);
			// The class name is the failure message, so a wrong code names its case.
			assertEquals(c[0].getClass().getName(), c[1], converted.getCode());
			assertSame(c[0], converted.getCause());
		}
	}
}
