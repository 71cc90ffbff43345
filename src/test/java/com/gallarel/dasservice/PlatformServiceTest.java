/*
 * Tests the Hibernate-backed platform service on the dastest_gadget table after PersonExample has
 * started it. It covers configuration sources, the entity life cycle, HQL and plain SQL, lookups
 * and error codes. Each test starts from an empty table and does its work inside Tx.platform. It
 * checks the committed result through sqlValue, which reads in a separate transaction.
 */
package com.gallarel.dasservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallarel.app.api.Page;

import dastest.platform.Gadget;
import example.person.PersonExample;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The platform service after the platform's start: the .dasconf files of the class path handed to
 * DASScanner, then postScan.
 */
public class PlatformServiceTest {

	static final String DS = "matrixDS";
	static final String GADGET = "dastest.platform.Gadget";
	static DASService das;

	@BeforeClass
	public static void start() throws Exception {
		PersonExample.start();
		das = DASAgent.getDASService();
	}

	@Before
	public void clean() throws Exception {
		// Empties the table in its own committed transaction, so counts and orders start fresh in
		// every test.
		Tx.platform(() -> { das.executeSQL("delete from dastest_gadget", null, DS); return null; });
	}

	static Object sqlValue(String sql, Object... params) throws Exception {
		// Uses a separate transaction, so only committed values are seen; a single row gives a
		// bare value.
		return Tx.platform(() -> das.querySQLValue(sql, params, DS));
	}

	static List names(List gadgets) {
		String[] names = new String[gadgets.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((Gadget) gadgets.get(i)).getName();
		return Arrays.asList(names);
	}

	@Test
	public void configuration() throws Exception {
		// Adds a mapping file under dastest.dsfile; instantiate is then called so that Token is
		// mapped in the factory.
		das.addDSFile("dastest.dsfile", "dastest/dsfile/Token.hbm.xml");
		das.instantiate();
		SessionFactory sf = DASSessionFactoryRegister.getSessionFactory(DS);
		assertSame(sf, DASSessionFactoryRegister.getDefaultSessionFactory());
		// from the scanned .dasconf, from app.xml, from addDSFile
		for (String entity : new String[] { GADGET, "dastest.appxml.Gauge", "dastest.dsfile.Token" }) {
			// Each entity, whether mapped by the scanned .dasconf, by app.xml or by addDSFile, has
			// metadata and an empty table.
			assertNotNull(entity, sf.getClassMetadata(entity));
			assertEquals(0, Tx.platform(() -> das.executeQuery("from " + entity, null)).size());
		}
		try {
			DASSessionFactoryRegister.getSessionFactory("nowhereDS");
			fail();
		}
		catch (DASException e) {
			assertEquals(DASException.SessionFactoryNotFound, e.getErrorCode());
		}
	}

	@Test
	public void entityCrud() throws Exception {
		Gadget lamp = new Gadget("lamp", 10);
		Tx.platform(() -> { das.save(lamp); return null; });
		Gadget loaded = Tx.platform(() -> {
			Gadget g = (Gadget) das.load(lamp.getId(), GADGET);
			// A second load in the same session, here with an empty String array, returns the
			// identical instance.
			assertSame(g, das.load(lamp.getId(), GADGET, new String[0]));
			return g;
		});
		assertEquals("lamp", loaded.getName());

		lamp.setPrice(12);
		Tx.platform(() -> { das.update(lamp); return null; });
		assertEquals(12, sqlValue("select price from dastest_gadget where id = ?", lamp.getId()));
		lamp.setPrice(13);
		// saveOrUpdate updates lamp, which has an id, and inserts desk, which has none.
		Tx.platform(() -> { das.saveOrUpdate(lamp); das.saveOrUpdate(new Gadget("desk", 50)); return null; });
		lamp.setPrice(14);
		// merge copies the detached lamp's state in and returns an object with lamp's id.
		Gadget merged = Tx.platform(() -> (Gadget) das.merge(lamp));
		assertEquals(14, sqlValue("select price from dastest_gadget where id = ?", lamp.getId()));
		assertEquals(lamp.getId(), merged.getId());
		Tx.platform(() -> { das.persist(new Gadget("chair", 30)); return null; });
		// The three rows are lamp, desk and chair.
		assertEquals(3L, ((Number) sqlValue("select count(*) from dastest_gadget")).longValue());

		Tx.platform(() -> {
			Gadget g = (Gadget) das.load(lamp.getId(), GADGET);
			// A raw SQL change bypasses the session's copy of g until refresh reloads 99.
			das.executeSQL("update dastest_gadget set price = ? where id = ?", new Object[] { 99, g.getId() }, DS);
			das.refresh(g);
			assertEquals(Integer.valueOf(99), g.getPrice());
			g.setPrice(77);
			// flush writes 77 before commit, so SQL in the same transaction already reads it.
			das.flush(GADGET);
			assertEquals(77, das.querySQLValue("select price from dastest_gadget where id = ?", new Object[] { g.getId() }, DS));
			// After detach the name change is not tracked, so the committed name stays lamp.
			das.detach(g);
			g.setName("not saved");
			return null;
		});
		assertEquals("lamp", sqlValue("select name from dastest_gadget where id = ?", lamp.getId()));
		Tx.platform(() -> { das.delete(das.load(lamp.getId(), GADGET)); return null; });
		assertEquals(0L, ((Number) sqlValue("select count(*) from dastest_gadget where id = ?", lamp.getId())).longValue());

		List<Gadget> batch = Arrays.asList(new Gadget("pen", 1), new Gadget("ink", 2));
		Tx.platform(() -> { das.saveBatch(batch); return null; });
		batch.get(0).setPrice(5);
		batch.get(1).setPrice(6);
		Tx.platform(() -> { das.updateBatch(batch); return null; });
		assertEquals(11L, ((Number) sqlValue("select sum(price) from dastest_gadget where name in (?, ?)", "pen", "ink")).longValue());
	}

	@Test
	public void hqlQueries() throws Exception {
		Tx.platform(() -> {
			// Prices are 10, 50 and 30 for lamp, desk and chair.
			das.saveBatch(Arrays.asList(new Gadget("lamp", 10), new Gadget("desk", 50), new Gadget("chair", 30)));
			return null;
		});
		Tx.platform(() -> {
			String byPrice = "from " + GADGET + " o where o.price > ? order by o.price";
			assertEquals(Arrays.asList("chair", "desk"), names(das.executeQuery(byPrice, new Object[] { 20 })));
			// In price order the three rows are lamp, chair and desk; skipping one and taking one
			// gives chair.
			assertEquals(Arrays.asList("chair"), names(das.executeQuery(byPrice, new Object[] { 0 }, 1, 1)));
			assertEquals("desk", ((Gadget) das.queryObject("from " + GADGET + " o where o.name = ?", new Object[] { "desk" })).getName());
			assertEquals(50, das.queryValue("select max(o.price) from " + GADGET + " o", null));
			// Above 5 descending, the first page of two is desk and chair, while the total counts
			// all 3.
			Page page = das.executeQueryPage("  select o from " + GADGET + " o where o.price > ? order by o.price desc", new Object[] { 5 }, 0, 2);
			assertEquals(Arrays.asList("desk", "chair"), names(page.getList()));
			assertEquals(Integer.valueOf(3), page.getTotal());
			// Locks lamp's row until this transaction ends; assertLocked checks this from another
			// connection before commit.
			assertEquals(Arrays.asList("lamp"), names(das.executeQueryForUpdate("from " + GADGET + " o where o.name = ?", new Object[] { "lamp" })));
			assertLocked("dastest_gadget", "lamp");
			return null;
		});
	}

	/**
	 * Another connection cannot update the row while this transaction holds its lock.
	 */
	static void assertLocked(String table, String name) throws Exception {
		try {
			// The "set statement ... for" form limits this update's lock wait to one second, so a
			// held lock fails quickly with a lock wait timeout instead of blocking.
			FormServiceTest.jdbc("test", "set statement innodb_lock_wait_timeout = 1 for update " + table + " set name = name where name = ?", name);
			fail("not locked");
		}
		catch (SQLException e) {
			assertTrue(e.toString(), e.getMessage().contains("Lock wait timeout"));
		}
	}

	@Test
	public void hqlBulk() throws Exception {
		Tx.platform(() -> { das.saveBatch(Arrays.asList(new Gadget("lamp", 10), new Gadget("desk", 50))); return null; });
		// A bulk HQL update returns the row count; leading spaces are accepted.
		assertEquals(1, (int) Tx.platform(() -> das.executeUpdate("  update " + GADGET + " set price = ? where name = ?", new Object[] { 5, "lamp" })));
		assertEquals(5, sqlValue("select price from dastest_gadget where name = ?", "lamp"));
		// Lamp now costs 5, which is below 20, so only lamp is deleted and desk remains.
		assertEquals(1, (int) Tx.platform(() -> das.executeDelete("delete from " + GADGET + " where price < ?", new Object[] { 20 })));
		assertEquals("desk", sqlValue("select name from dastest_gadget"));
	}

	@Test
	public void sqlByDataSource() throws Exception {
		Tx.platform(() -> {
			das.executeSQL("insert into dastest_gadget (name, price) values (?, ?), (?, ?), (?, ?)", new Object[] { "a", 1, "b", 2, "c", 3 }, DS);
			List<Object[]> rows = das.querySQLList("select name, price from dastest_gadget where price > ? order by price", new Object[] { 1 }, DS);
			assertEquals(2, rows.size());
			assertEquals("b", rows.get(0)[0]);
			// Offset 1, one row, of a, b and c in price order gives b.
			List<Object[]> part = das.querySQLPart("select name, price from dastest_gadget order by price", null, 1, 1, DS);
			assertEquals("b", part.get(0)[0]);
			// Several rows give a List of the single column, while the one row in the next call
			// gives the bare value.
			assertEquals(Arrays.asList("a", "b"), das.querySQLValue("select name from dastest_gadget where price < ? order by price", new Object[] { 3 }, DS));
			assertEquals("c", das.querySQLValue("select name from dastest_gadget where price = ?", new Object[] { 3 }, DS));
			return null;
		});
	}

	@Test
	public void lookups() throws Exception {
		Tx.platform(() -> { assertSame(das.getSessionFactory(null).getCurrentSession(), das.getSession()); return null; });
		assertEquals("dastest_gadget", das.getConfiguration(GADGET).getClassMapping(GADGET).getTable().getName());
		assertSame(DASSessionFactoryRegister.getDefaultSessionFactory(), das.getSessionFactory(DS));
		// A null name gives the default factory, which is the one of matrixDS.
		assertSame(das.getSessionFactory(DS), das.getSessionFactory(null));
		assertFalse(das.isQueryObject(GADGET));
		assertTrue(das.getService(GADGET) instanceof PlatformHibernateDASService);
		// Both entities are served by the same PlatformHibernateDASService instance.
		assertSame(das.getService(GADGET), das.getService("dastest.appxml.Gauge"));
	}

	/**
	 * Runs the work in Tx.platform and expects a DASException. The code is taken from the cause
	 * when that cause is a DASException, one level deep.
	 */
	static void assertCode(int code, Tx.Work<?> work) throws Exception {
		try {
			Tx.platform(work);
			fail("expected code " + code);
		}
		catch (DASException e) {
			// a service wraps the error it raised in its own
			DASException raised = e.getCause() instanceof DASException ? (DASException) e.getCause() : e;
			assertEquals(e.toString(), code, raised.getErrorCode());
		}
	}

	@Test
	public void errorPaths() throws Exception {
		assertCode(DASException.EntityNoExist, () -> das.executeQuery("from nowhere.Thing", null));
		assertCode(DASException.DatasourceNoExist, () -> das.querySQLList("select 1", null, "nowhereDS"));
		assertCode(DASException.DatasourceNoExist, () -> {
			// A configure file that names an unregistered data source.
			das.addConfigureFile(new ByteArrayInputStream(("<das><dataservice><dabasource>nowhereDS</dabasource>"
					+ "<mappings><value>dastest/platform/Gadget.hbm.xml</value></mappings></dataservice></das>").getBytes()));
			return null;
		});
		// Parameters must be an Object array, so a String is rejected.
		assertCode(DASException.InvalidParameters, () -> das.executeQuery("from " + GADGET, "not an array"));
		// executeUpdate refuses a delete statement, and executeDelete refuses an update.
		assertCode(DASException.UpdateSyntaxProblem, () -> das.executeUpdate("delete from " + GADGET, null));
		assertCode(DASException.UpdateSyntaxProblem, () -> das.executeDelete("update " + GADGET + " set price = 1", null));
		assertCode(DASException.CongigureFileFormatErr, () -> {
			das.addConfigureFile(new ByteArrayInputStream("not xml".getBytes()));
			return null;
		});
	}
}
