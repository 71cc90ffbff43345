/*
 * Drives the form DASService against two databases on the local MariaDB server and checks results
 * through plain JDBC, not through the service. start creates the second database and its widget
 * table before the service is fetched. configure adds the on-disk .dasconf once and is shared by
 * the tests that need it. crud runs a save, load, query, lock, update and delete cycle for one
 * entity inside Tx.in calls on formDS's session factory. The other tests cover routing per data
 * source, adding mappings at run time, changing column types, dropping only empty tables, and
 * error codes.
 */
package com.gallarel.dasservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallarel.app.api.Page;
import com.gallarel.dasservice.db.Synchronize2DBHelper;
import com.gallarel.form.admin.entity.model.EntityProperty;
import com.gallarel.form.api.MFormContext;
import com.gallarel.mybatis.MyBatisThreadContext;

import dastest.Item;
import dastest.form.Badge;
import dastest.form.Memo;
import dastest.form.Note;
import dastest.form.Ticket;
import dastest.form.Widget;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The form service on two databases: test (formDS, the default) and das_second (formDS2).
 */
public class FormServiceTest {

	static final String DS = "formDS";
	static final String DS2 = "formDS2";
	static DASService form;
	/**
	 * Guards configure so that the .dasconf is added and instantiated only once, whichever test
	 * runs first.
	 */
	static boolean configured;

	@BeforeClass
	public static void start() throws Exception {
		// Connects through the test database because das_second may not exist yet. The widget
		// table is then created inside das_second.
		jdbc("test", "create database if not exists das_second");
		jdbc("das_second", "create table if not exists dastest_widget (id bigint not null auto_increment primary key, name varchar(255), price integer)");
		form = DASAgent.getFormDASService();
	}

	/**
	 * Runs one statement on a database of the local MariaDB; a query gives its first value.
	 */
	static Object jdbc(String database, String sql, Object... params) throws Exception {
		// A fresh connection for each call, closed by try-with-resources.
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + database, "root", "")) {
			PreparedStatement statement = conn.prepareStatement(sql);
			// JDBC parameters are 1-based, so params[0] binds to the first ?.
			for (int i = 0; i < params.length; i++)
				statement.setObject(i + 1, params[i]);
			// execute returns false for updates and DDL, which give null here. A query gives the
			// first column of its first row, or null when there is no row.
			if (!statement.execute())
				return null;
			ResultSet rs = statement.getResultSet();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	static long count(String database, String table) throws Exception {
		// count(*) comes back as a Number whose class depends on the driver, hence longValue.
		return ((Number) jdbc(database, "select count(*) from " + table)).longValue();
	}

	static byte[] resource(String name) throws Exception {
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies the resource byte by byte until read returns -1.
		for (int b = in.read(); b >= 0; b = in.read())
			out.write(b);
		return out.toByteArray();
	}

	static synchronized void configure() throws Exception {
		if (configured)
			return;
		// Creates the Ticket table from its mapping, then adds the .dasconf and calls instantiate.
		// configured is set only after all three succeed, so a failure lets the next test try
		// again.
		Synchronize2DBHelper.synchronize2db(resource("dastest/form/Ticket.hbm.xml"));
		form.addConfigureFile("src/test/forms/form.dasconf");
		form.instantiate();
		configured = true;
	}

	/**
	 * Saves, loads, queries, updates and deletes one entity through the form service.
	 */
	static void crud(String entity, Item item, String table) throws Exception {
		// Empties the table first, so the single-row checks and the total of 1 see only this item.
		jdbc("test", "delete from " + table);
		item.setName("first");
		item.setPrice(5);
		// The save gives item its id, which the later steps and checks use.
		Tx.in(form.getSessionFactory(DS), () -> { form.save(item); return null; });
		Item loaded = Tx.in(form.getSessionFactory(DS), () -> (Item) form.load(item.getId(), entity));
		assertEquals("first", loaded.getName());
		Tx.in(form.getSessionFactory(DS), () -> {
			// The positional ? is bound from the array, so price 5 matches the one saved row.
			assertEquals(1, form.executeQuery("from " + entity + " o where o.price = ?", new Object[] { 5 }).size());
			// The HQL has leading spaces and a select clause; with the 0, 10 window the page holds
			// the single row and reports a total of 1.
			Page page = form.executeQueryPage("  select o from " + entity + " o order by o.id", null, 0, 10);
			assertEquals(Integer.valueOf(1), page.getTotal());
			assertEquals(item.getId(), ((Item) page.getList().get(0)).getId());
			assertEquals(5, form.queryValue("select max(o.price) from " + entity + " o", null));
			assertEquals(1, form.executeQueryForUpdate("from " + entity + " o where o.price = ?", new Object[] { 5 }).size());
			// assertLocked runs inside the same Tx.in, while the lock taken by
			// executeQueryForUpdate is still held.
			PlatformServiceTest.assertLocked(table, "first");
			return null;
		});
		loaded.setPrice(6);
		Tx.in(form.getSessionFactory(DS), () -> { form.update(loaded); return null; });
		// Read through JDBC, so the check sees what reached the database, not the session's copy.
		assertEquals(6, jdbc("test", "select price from " + table + " where id = ?", item.getId()));
		Tx.in(form.getSessionFactory(DS), () -> { form.delete(loaded); return null; });
		assertEquals(0L, count("test", table));
	}

	@Test
	public void configureFileOnDisk() throws Exception {
		configure();
		crud("dastest.form.Ticket", new Ticket(), "dastest_ticket");
		// The table name comes from the Ticket mapping that the .dasconf brought in.
		assertEquals("dastest_ticket",
				form.getConfiguration("dastest.form.Ticket").getClassMapping("dastest.form.Ticket").getTable().getName());
	}

	@Test
	public void classPathMappingFile() throws Exception {
		Synchronize2DBHelper.synchronize2db(resource("dastest/form/Badge.hbm.xml"));
		// Unlike configure, this step is not guarded, so it runs each time the test runs.
		form.addDSFile("dastest.form.Badge", "dastest/form/Badge.hbm.xml");
		form.instantiate();
		crud("dastest.form.Badge", new Badge(), "dastest_badge");
	}

	@Test
	public void routedPerDataSource() throws Exception {
		configure();
		jdbc("das_second", "delete from dastest_widget");
		jdbc("test", "delete from dastest_ticket");
		Widget widget = new Widget();
		widget.setName("w");
		// The Widget's data source comes from its entity.* key in mform.properties rather than
		// from the default.
		String widgetDS = MFormContext.getFormProperties().getDSNameByEntity("dastest.form.Widget");
		Tx.in(form.getSessionFactory(widgetDS), () -> { form.save(widget); return null; });
		Tx.in(form.getSessionFactory(DS), () -> { form.save(new Ticket()); return null; });
		// a call with an object routes by the object's entity, whatever the call before it routed to
		Tx.in(form.getSessionFactory(DS), () -> { form.detach(widget); return null; });
		// The detach moved the thread's routing key to formDS2 even though it ran inside formDS's
		// transaction, and the key stays set afterwards.
		assertEquals(DS2, CustomerContextHolder.getCustomerType());
		assertEquals(1L, count("das_second", "dastest_widget"));
		assertEquals(1L, count("test", "dastest_ticket"));

		Tx.in(form.getSessionFactory(DS2), () -> {
			// The SQL calls take the data source name explicitly.
			form.executeSQL("insert into dastest_widget (name, price) values (?, ?)", new Object[] { "sql", 2 }, DS2);
			// The names are sorted, so "sql" comes before "w".
			assertEquals(Arrays.asList("sql", "w"), form.querySQLList("select name from dastest_widget order by name", null, DS2));
			assertEquals(2L, ((Number) form.querySQLValue("select count(*) from dastest_widget", null, DS2)).longValue());
			return null;
		});
		// Two rows: the saved widget and the SQL insert.
		assertEquals(2L, count("das_second", "dastest_widget"));
	}

	@Test
	public void newMappingsReachTheDatabaseAndTheFactory() throws Exception {
		// Both tables are dropped first, so synchronize2db starts with no table, and it returns
		// true here.
		jdbc("test", "drop table if exists dastest_memo");
		jdbc("test", "drop table if exists dastest_note");
		assertTrue(Synchronize2DBHelper.synchronize2db(resource("dastest/form/Memo.hbm.xml")));
		assertEquals(0L, count("test", "dastest_memo"));
		// synchronize2hb adds the mapping to the running factory, so the save works without
		// another instantiate. The Note case does the same from a stream instead of bytes.
		Synchronize2DBHelper.synchronize2hb(resource("dastest/form/Memo.hbm.xml"));
		Tx.in(form.getSessionFactory(DS), () -> { form.save(new Memo()); return null; });
		assertEquals(1L, count("test", "dastest_memo"));

		assertTrue(Synchronize2DBHelper.synchronize2db(resource("dastest/form/Note.hbm.xml")));
		Synchronize2DBHelper.synchronize2hbFromFile(Thread.currentThread().getContextClassLoader().getResourceAsStream("dastest/form/Note.hbm.xml"));
		Tx.in(form.getSessionFactory(DS), () -> { form.save(new Note()); return null; });
		assertEquals(1L, count("test", "dastest_note"));
	}

	/**
	 * Builds one EntityProperty for updateColType, using the type codes listed on EntityProperty.
	 */
	static EntityProperty column(String name, boolean isCol, Integer type, Integer length, Integer precision) {
		EntityProperty property = new EntityProperty();
		property.setColName(name);
		property.setIsCol(isCol);
		property.setType(type);
		property.setLength(length);
		property.setPrecision(precision);
		return property;
	}

	@Test
	public void columnsAreWidenedAndOnlyEmptyTablesDropped() throws Exception {
		jdbc("test", "drop table if exists dastest_sheet");
		assertTrue(Synchronize2DBHelper.synchronize2db(resource("dastest/form/Sheet.hbm.xml")));
		// body has type 1 with length 3000 and becomes longtext, while title with length 100 stays
		// varchar(100). amount becomes decimal(12,3), counter (type 3) becomes bigint(20) and data
		// (type 8) becomes blob. kept has isCol false and keeps its mapped varchar(10).
		List<EntityProperty> properties = Arrays.asList(column("body", true, 1, 3000, null), column("title", true, 1, 100, null),
				column("amount", true, 9, 12, 3), column("counter", true, 3, 20, null), column("data", true, 8, null, null),
				column("kept", false, 1, 3000, null));
		new Synchronize2DBHelper().updateColType("dastest_sheet", properties);
		List<Object> types = new ArrayList<Object>();
		for (String col : new String[] { "body", "title", "amount", "counter", "data", "kept" })
			types.add(jdbc("information_schema", "select column_type from columns where table_schema = 'test' and table_name = ? and column_name = ?",
					"dastest_sheet", col));
		assertEquals(Arrays.asList("longtext", "varchar(100)", "decimal(12,3)", "bigint(20)", "blob", "varchar(10)"), types);

		// One row makes dastest_sheet non-empty, so dropTable leaves it in place while the empty
		// table is dropped.
		jdbc("test", "insert into dastest_sheet (title) values (?)", "row");
		jdbc("test", "create table if not exists dastest_drop_empty (id int)");
		new Synchronize2DBHelper().dropTable("dastest_drop_empty");
		new Synchronize2DBHelper().dropTable("dastest_sheet");
		String tables = "select count(*) from information_schema.tables where table_schema = 'test' and table_name = ?";
		// Counted in information_schema, so a table still present gives 1 and a dropped one gives
		// 0.
		assertEquals(0L, ((Number) jdbc("test", tables, "dastest_drop_empty")).longValue());
		assertEquals(1L, ((Number) jdbc("test", tables, "dastest_sheet")).longValue());
	}

	@Test
	public void errorPaths() throws Exception {
		try {
			// A .dasconf path with no file behind it fails with CongigureFileNotFound.
			form.addConfigureFile("src/test/forms/missing.dasconf");
			fail();
		}
		catch (DASException e) {
			assertEquals(DASException.CongigureFileNotFound, e.getErrorCode());
		}
		// With the MyBatis flag on and a data source name of a single space, saving a plain
		// HashMap fails with ExecuteUpdateErr.
		MyBatisThreadContext.setMybatisFlag(true);
		MyBatisThreadContext.setDSName(" ");
		try {
			form.save(new HashMap());
			fail();
		}
		catch (DASException e) {
			assertEquals(DASException.ExecuteUpdateErr, e.getErrorCode());
		}
		finally {
			// Both settings are reset in finally, so later tests do not inherit them.
			MyBatisThreadContext.setMybatisFlag(false);
			MyBatisThreadContext.setDSName(null);
		}
	}
}
