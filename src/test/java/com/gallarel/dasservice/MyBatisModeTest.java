/*
 * Exercises the data service in MyBatis mode against the _mb_ledger table, through both the
 * platform and the form service. The mode is thread state in MyBatisThreadContext: a flag, a
 * statement key, an optional parameter map and a data source name. A call switches the flag off
 * again, so a test calls mybatis(key) right before each call. seed resets that state and the rows
 * before every test, and work runs inside Tx so commits and rollbacks show whether the statements
 * joined the caller's transaction.
 */
package com.gallarel.dasservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.gallarel.app.api.Page;
import com.gallarel.app.api.helper.DataObjectHelper;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.model.FormContainer;
import com.gallarel.mybatis.MyBatisThreadContext;
import com.gallarel.mybatis.MyBatisUtil;

import commonj.sdo.DataObject;

import example.person.PersonExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MyBatis mode: the query entity dastest.mb.Ledger (table _mb_ledger) and the statements of
 * dastest/mb/LedgerMapper.xml, which the tests' mybatis-config.xml lists.
 */
public class MyBatisModeTest {

	static final String LEDGER = "dastest.mb.Ledger";
	static final String DS = "matrixDS";
	static DASService das;

	@BeforeClass
	public static void start() throws Exception {
		// Starts the platform only once per JVM, so every test class sharing it can call this.
		PersonExample.start();
		das = DASAgent.getDASService();
	}

	@Before
	public void seed() throws Exception {
		// Setting and then clearing the flag also puts the key back to null, so state an earlier
		// test left on this thread cannot steer the next call.
		mybatis(null);
		MyBatisThreadContext.setMybatisFlag(false);
		MyBatisThreadContext.setDSName(null);
		Tx.platform(() -> {
			das.executeSQL("delete from _mb_ledger", null, DS);
			// Fixed starting rows are rent 500, food 120 and bus 30; the sums and orders expected
			// below follow from these.
			das.executeSQL("insert into _mb_ledger (title, amt) values ('rent', 500), ('food', 120), ('bus', 30)", null, DS);
			return null;
		});
	}

	/**
	 * Needed before each MyBatis call because the service turns the flag off after one; with a
	 * null key, the calls below name their statement as their first argument.
	 */
	static void mybatis(String key) {
		MyBatisThreadContext.setMybatisFlag(true);
		MyBatisThreadContext.setKey(key);
	}

	/**
	 * Pairs alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException when
	 * it reads the last key's missing value.
	 */
	static HashMap map(Object... keysAndValues) {
		HashMap map = new HashMap();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	static DataObject ledger(String title, int amount) {
		// A DataObject of the query entity; amount is the property that
		// formServiceRunsTheStatements maps to column amt.
		DataObject ledger = DataObjectHelper.getDataObjectOfEntity(LEDGER);
		ledger.setString("title", title);
		ledger.setInt("amount", amount);
		return ledger;
	}

	static List<String> titles(List ledgers) {
		List<String> titles = new ArrayList<String>();
		for (Object ledger : ledgers)
			titles.add(((DataObject) ledger).getString("title"));
		return titles;
	}

	static Object amountOf(String title) throws Exception {
		// Reads in a transaction of its own, so it sees only committed rows, and gives null when
		// no row has the title.
		return Tx.platform(() -> das.querySQLValue("select amt from _mb_ledger where title = ?", new Object[] { title }, DS));
	}

	@Test
	public void queriesOfAQueryEntityGiveDataObjects() throws Exception {
		Tx.platform(() -> {
			// The #{min} placeholder is filled from the map; amount above 100, descending, gives
			// rent (500) then food (120).
			String hql = "from " + LEDGER + " as o where o.amount > #{min} order by o.amount desc";
			HashMap min = map("min", 100);
			List rows = das.executeQuery(hql, min);
			assertEquals(Arrays.asList("rent", "food"), titles(rows));
			assertEquals(500, ((DataObject) rows.get(0)).getInt("amount"));
			assertEquals(LEDGER, DASHelper.getEntityName((DataObject) rows.get(0)));
			// The two numbers skip one row and take one, so of rent and food only food is left.
			assertEquals(Arrays.asList("food"), titles(das.executeQuery(hql, map("min", 100), 1, 1)));
			assertEquals(Arrays.asList("bus", "food", "rent"),
					titles(das.executeQuery("  from " + LEDGER + " as o where o.amount > #{min} order by o.amount", map("min", 0))));

			// A page of the first two rows above 10, bus and food, while the total still counts
			// all three matches.
			Page page = das.executeQueryPage("from " + LEDGER + " as o where o.amount > #{min} order by o.amount asc",
					map("min", 10), 0, 2);
			assertEquals(Arrays.asList("bus", "food"), titles(page.getList()));
			assertEquals(Integer.valueOf(3), page.getTotal());
			// The statement under key tagged returns titles with a leading #. Of bus and food,
			// which are below 200, the page starting at 1 holds only #food, and the total is 2.
			mybatis("tagged");
			page = das.executeQueryPage("from " + LEDGER + " as o where o.amount < #{max} order by o.amount asc",
					map("max", 200), 1, 5);
			assertEquals(Arrays.asList("#food"), titles(page.getList()));
			assertEquals(Integer.valueOf(2), page.getTotal());

			long rentId = ((DataObject) rows.get(0)).getLong("id");
			// Key ledgerById finds the row by the id in the map, here rent's id from the first
			// query.
			mybatis("ledgerById");
			DataObject rent = (DataObject) das.queryObject("from " + LEDGER + " as o", map("id", rentId));
			assertEquals("rent", rent.getString("title"));
			assertFalse(MyBatisThreadContext.isMybatis());
			return null;
		});
	}

	@Test
	public void writesByStatementIdInTheCallersTransaction() throws Exception {
		Tx.platform(() -> {
			mybatis(null);
			// With a null argument the statement reads the parameter map set on the thread; amount
			// 0 takes every row, 500+120+30 = 650.
			MyBatisThreadContext.setParameterMap(map("amount", 0));
			assertEquals(650L, das.queryValue("ledgerTotal", null));
			mybatis(null);
			// Here the DataObject's amount is the parameter: only rent and food are above 100, so
			// the total is 500+120 = 620.
			assertEquals(620L, das.queryValue("ledgerTotal", ledger("any", 100)));

			mybatis(null);
			assertEquals(1, das.executeUpdate("ledgerSetAmount", map("title", "bus", "amount", 35)));
			mybatis(null);
			assertEquals(1, das.executeUpdate("ledgerSetAmount", ledger("food", 125)));
			// an element's unset title is not taken from the element before it
			mybatis(null);
			// A list runs the statement once per element, Map or DataObject, and adds up the
			// counts. Rent and bus change, and the null title matches nothing, so the count is 2
			// and bus is now 36.
			assertEquals(2, das.executeUpdate("ledgerSetAmount", Arrays.asList(map("title", "rent", "amount", 510), ledger("bus", 36), ledger(null, 1))));
			assertFalse(MyBatisThreadContext.isMybatis());
			mybatis(null);
			assertEquals(1, das.executeDelete("ledgerDelete", map("title", "rent")));
			mybatis(null);
			assertEquals(1, das.executeDelete("ledgerDelete", ledger("food", 0)));

			mybatis("ledgerInsert");
			// With a key, save runs the keyed insert statement for its argument.
			das.save(ledger("tea", 4));
			mybatis("ledgerInsert");
			MyBatisThreadContext.setDSName(DS);
			das.save(map("title", "gym", "amount", 40));
			mybatis("ledgerInsert");
			das.save(Arrays.asList(ledger("hat", 8), ledger(null, 9)));
			mybatis("ledgerInsertAll");
			// ledgerInsertAll inserts the whole list: pen 2 and ink 3, then cap 9.
			das.saveBatch(Arrays.asList(ledger("pen", 2), ledger("ink", 3)));
			mybatis("ledgerInsertAll");
			das.saveBatch(Arrays.asList(map("title", "cap", "amount", 9)));
			mybatis("ledgerRaiseAll");
			// ledgerRaiseAll ignores the amounts given and adds one to each named row: pen 2 to 3,
			// ink 3 to 4 and cap 9 to 10, as checked after commit.
			das.updateBatch(Arrays.asList(ledger("pen", 0), ledger("ink", 0)));
			mybatis("ledgerRaiseAll");
			das.updateBatch(Arrays.asList(map("title", "cap")));
			das.executeBySqlId("ledgerInsert", map("title", "pad", "amount", 7));
			return null;
		});
		assertEquals(7, amountOf("pad"));
		assertEquals(36, amountOf("bus"));
		assertEquals(null, amountOf("rent"));
		assertEquals(null, amountOf("food"));
		assertEquals(Arrays.asList(4, 40, 3, 4, 10, 8), Arrays.asList(amountOf("tea"), amountOf("gym"), amountOf("pen"), amountOf("ink"), amountOf("cap"), amountOf("hat")));

		try {
			// The insert and the delete both run, then the throw makes Tx roll back. Undone is
			// absent and bus keeps 36, showing that both statements joined the caller's
			// transaction.
			Tx.platform(() -> {
				mybatis("ledgerInsert");
				das.save(map("title", "undone", "amount", 1));
				mybatis(null);
				das.executeDelete("ledgerDelete", map("title", "bus"));
				throw new IllegalStateException("roll back");
			});
			fail();
		}
		catch (IllegalStateException e) {
		}
		assertEquals(null, amountOf("undone"));
		assertEquals(36, amountOf("bus"));
	}

	@Test
	public void formServiceRunsTheStatements() throws Exception {
		// Registers Ledger with the form layer as a query entity, mapping property to column. The
		// finally block removes it again, so later tests see the entity unregistered.
		FormContainer.getInstance().getQueryEntityPros().put(LEDGER, map("id", "id", "title", "title", "amount", "amt"));
		DASService form = DASAgent.getFormDASService();
		String dsName = MFormContext.getFormProperties().getDSName();
		try {
			Tx.in(form.getSessionFactory(dsName), () -> {
				// Above 100 ascending gives food (120) then rent (500); a page of one from offset
				// 0 keeps food, and the total is 2.
				assertEquals(Arrays.asList("food", "rent"), titles(form.executeQuery("  from " + LEDGER + " as o where o.amount > #{min} order by o.amount", map("min", 100))));
				Page page = form.executeQueryPage("from " + LEDGER + " as o where o.amount > #{min} order by o.amount", map("min", 100), 0, 1);
				assertEquals(Arrays.asList("food"), titles(page.getList()));
				assertEquals(Integer.valueOf(2), page.getTotal());
				mybatis(null);
				assertEquals(1, form.executeUpdate("ledgerSetAmount", map("title", "bus", "amount", 31)));
				// an element's unset title is not taken from the element before it
				mybatis(null);
				// Only rent changes; the DataObject with a null title matches nothing, so the
				// count is 1.
				assertEquals(1, form.executeUpdate("ledgerSetAmount", Arrays.asList(map("title", "rent", "amount", 510), ledger(null, 1))));
				mybatis("ledgerInsert");
				MyBatisThreadContext.setDSName(dsName);
				form.save(Arrays.asList(ledger("hat", 8), ledger(null, 9)));
				// a failed statement is an error, and the thread leaves MyBatis mode
				String hql = "from " + LEDGER + " as o";
				// The key missing, set by assertFails, names no statement, so each kind of query
				// fails with its own code.
				assertFails(DASException.ExecuteQueryErr, () -> form.executeQuery(hql, null));
				assertFails(DASException.ExecuteQueryErr, () -> form.queryObject(hql, null));
				assertFails(DASException.ExecuteQueryErr, () -> form.executeQuery(hql, null, 0, 1));
				assertFails(DASException.ExecuteQueryPageErr, () -> form.executeQueryPage(hql, null, 0, 1));
				return null;
			});
		}
		finally {
			FormContainer.getInstance().getQueryEntityPros().remove(LEDGER);
		}
		assertEquals(31, amountOf("bus"));
		assertEquals(510, amountOf("rent"));
		assertEquals(8, amountOf("hat"));
		// in MyBatis mode an entity that is not a query entity keeps its HQL as written
		mybatis(null);
		// Once unregistered, the HQL keeps title and amt as written. The rows with a title and amt
		// below 40 are bus (31) and hat (8), ordered by title.
		assertEquals(Arrays.asList("bus", "hat"), titles(Tx.in(form.getSessionFactory(dsName),
				() -> form.executeQuery("from " + LEDGER + " as o where title is not null and amt < 40 order by title", null))));
		// Runs outside any Tx block, yet amountOf's own transaction then reads the new row.
		form.executeBySqlId("ledgerInsert", map("title", "book", "amount", 12));
		assertEquals(12, amountOf("book"));
	}

	/**
	 * convertHql drops the "as o" alias and the "o." prefixes and puts column names in place of
	 * properties; removing the alias leaves two spaces after the entity name.
	 */
	@Test
	public void hqlOfAnEntityTurnsIntoColumns() {
		// a platform entity: its columns from the Hibernate mapping
		assertEquals("from dastest.mb.Ledger  where amt > #{min} order by amt desc",
				EntityInfoHelper.convertHql("from dastest.mb.Ledger as o where o.amount > #{min} order by o.amount desc"));
		// a query entity: its columns as registered in FormContainer
		FormContainer.getInstance().getQueryEntityPros().put("dastest.mb.Report", map("total", "sum_total", "name", "report_name"));
		// A property is replaced even before a comma, while x, which has no "o." prefix, stays as
		// written.
		assertEquals("from dastest.mb.Report  where sum_total > 0 and report_name, x",
				EntityInfoHelper.convertHql("from dastest.mb.Report as o where o.total > 0 and o.name, x"));
		// Replacement also works next to = and inside a function call.
		assertEquals("from dastest.mb.Report  where sum_total=1 and max(report_name)",
				EntityInfoHelper.convertHql("from dastest.mb.Report as o where o.total=1 and max(o.name)"));
		assertEquals("from dastest.mb.Report ", EntityInfoHelper.convertHql("from dastest.mb.Report as o"));
		// Leading spaces are trimmed; with no where clause only the alias is removed.
		assertEquals("from dastest.mb.Report  order by report_name", EntityInfoHelper.convertHql("  from dastest.mb.Report as o order by o.name"));
	}

	/**
	 * Uses the key missing, which names no statement, and checks the DASException's own code. It
	 * then checks that the failure also left the thread out of MyBatis mode.
	 */
	static void assertFails(int code, Tx.Work<?> work) throws Exception {
		mybatis("missing");
		try {
			work.run();
			fail();
		}
		catch (DASException e) {
			assertEquals(e.toString(), code, e.getErrorCode());
		}
		assertFalse(MyBatisThreadContext.isMybatis());
	}

	static void assertCode(int code, Tx.Work<?> work) throws Exception {
		// Reuses the platform check, which runs the work in Tx.platform and looks one level into a
		// wrapped DASException.
		PlatformServiceTest.assertCode(code, work);
	}

	@Test
	public void errorPaths() throws Exception {
		assertCode(DASException.ExecuteUpdateErr, () -> {
			mybatis(null);
			return das.executeUpdate("noSuchStatement", map("title", "bus"));
		});
		assertCode(DASException.DatasourceNoExist, () -> {
			mybatis(null);
			MyBatisThreadContext.setDSName("nowhereDS");
			return das.executeUpdate("ledgerSetAmount", map("title", "bus", "amount", 1));
		});
		// The data source name set in the case before is still on the thread, so executeBySqlId
		// also fails to find nowhereDS; the next line clears it.
		assertCode(DASException.DatasourceNoExist, () -> {
			das.executeBySqlId("ledgerInsert", map("title", "lost", "amount", 1));
			return null;
		});
		MyBatisThreadContext.setDSName(null);
		// a failed statement is an error, and the thread leaves MyBatis mode
		String hql = "from " + LEDGER + " as o";
		assertFails(DASException.ExecuteQueryErr, () -> Tx.platform(() -> das.executeQuery(hql, null)));
		assertFails(DASException.ExecuteQueryErr, () -> Tx.platform(() -> das.queryObject(hql, null)));
		assertFails(DASException.ExecuteQueryErr, () -> Tx.platform(() -> das.executeQuery(hql, null, 0, 1)));
		assertFails(DASException.ExecuteQueryPageErr, () -> Tx.platform(() -> das.executeQueryPage(hql, null, 0, 1)));
		assertCode(DASException.ExecuteUpdateErr, () -> {
			mybatis(null);
			return das.executeUpdate("ledgerSetAmount", Arrays.asList("neither a Map nor a DataObject"));
		});
		// The failed lookup did not add the unknown id to the shared MyBatis configuration.
		assertFalse(MyBatisUtil.getSqlSessionFactory().getConfiguration().hasStatement("noSuchStatement"));
	}
}
