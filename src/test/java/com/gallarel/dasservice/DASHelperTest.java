/*
 * Checks DASHelper's static helpers: taking the entity name from HQL text, the DASException codes
 * for bad input, the internal List, ObjectArray and Page types, building a DataObject from a
 * schema on the class path, and the two common-service name checks. It also checks what a main
 * method prints.
 */
package com.gallarel.dasservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import commonj.sdo.DataObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DASHelperTest {

	@Test
	public void entityNameOfHqlKeepsItsCase() {
		// The name keeps its case even after an upper-case keyword, and the alias and the where
		// clause are dropped.
		assertEquals("a.b.FooBar", DASHelper.getEntityName("FROM a.b.FooBar o where o.x = ?"));
		assertEquals("a.b.Foo", DASHelper.getEntityName("select o from a.b.Foo as o"));
		assertEquals("a.b.Foo", DASHelper.getEntityName("update a.b.Foo set x = 1"));
		// Spaces before the leading keyword are tolerated.
		assertEquals("shop.Order", DASHelper.getEntityName("   from shop.Order o"));
	}

	@Test
	public void entityNameOfBadHqlIsASyntaxProblem() {
		// A from with no name after it, and a select with no from, must each throw with
		// QuerySyntaxProblem.
		for (String hql : new String[] { "from ", "select x" }) {
			try {
				DASHelper.getEntityName(hql);
				fail(hql);
			}
			catch (DASException e) {
				assertEquals(DASException.QuerySyntaxProblem, e.getErrorCode());
			}
		}
	}

	@Test
	public void testMainPrintsTheEntityOfItsUpdate() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// stdout is swapped for a buffer and restored in finally, so a main that throws cannot
		// leave later tests printing into the buffer.
		System.setOut(new PrintStream(printed));
		try {
			com.gallarel.dasservice.Test.main(new String[0]);
		}
		finally {
			System.setOut(out);
		}
		// trim drops any line break around the printed text before comparing.
		assertEquals("-------------- value is:cmp.org.certificate.testcertifconfirm.certifdata.Certificate",
				printed.toString().trim());
	}

	@Test
	public void internalTypes() {
		DataObject list = DASHelper.getList();
		list.getList("list").add("x");
		assertEquals("http://shareliberaries/internalobject", list.getType().getURI());
		assertEquals("List", list.getType().getName());
		assertEquals("ObjectArray", DASHelper.getObjectArray().getType().getName());
		DataObject page = DASHelper.getPage();
		page.setInt("total", 7);
		assertEquals(7, page.getInt("total"));
		assertEquals("shareliberaries.internalobject.Page", DASHelper.getEntityName(page));
	}

	@Test
	public void dataObjectOfASchemaOnTheClassPath() {
		DataObject album = DASHelper.generateDataObject("http://dastest/coll", "Album.xsd", "Album");
		album.setString("notes", "n");
		assertEquals("dastest.coll.Album", DASHelper.getEntityName(album));
		try {
			// A schema that is not on the class path fails with FileNoExist.
			DASHelper.generateDataObject("http://dastest/none", "Missing.xsd", "Missing");
			fail();
		}
		catch (DASException e) {
			assertEquals(DASException.FileNoExist, e.getErrorCode());
		}
		try {
			// The cast selects the DataObject overload; a null object fails with NoDefined.
			DASHelper.getEntityName((DataObject) null);
			fail();
		}
		catch (DASException e) {
			assertEquals(DASException.NoDefined, e.getErrorCode());
		}
	}

	@Test
	public void commonServiceNames() {
		assertTrue(DASHelper.isCommonService("commonservice.parameterservice"));
		assertTrue(DASHelper.isCommonService("foundation"));
		// A name where foundation comes after another segment does not count, and null gives false
		// rather than an exception.
		assertFalse(DASHelper.isCommonService("app.foundation"));
		assertFalse(DASHelper.isCommonService(null));
		assertTrue(DASHelper.isEqualsCommonService("commonservice"));
		assertTrue(DASHelper.isEqualsCommonService("foundation"));
		// isEqualsCommonService wants the exact name, so a dotted child such as foundation.x is
		// rejected.
		assertFalse(DASHelper.isEqualsCommonService("foundation.x"));
		assertFalse(DASHelper.isEqualsCommonService(null));
	}
}
