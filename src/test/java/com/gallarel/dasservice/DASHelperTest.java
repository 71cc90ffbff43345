package com.gallarel.dasservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DASHelperTest {

	@Test
	public void entityNameOfHqlKeepsItsCase() {
		assertEquals("a.b.FooBar", DASHelper.getEntityName("FROM a.b.FooBar o where o.x = ?"));
		assertEquals("a.b.Foo", DASHelper.getEntityName("select o from a.b.Foo as o"));
		assertEquals("a.b.Foo", DASHelper.getEntityName("update a.b.Foo set x = 1"));
	}

	@Test
	public void entityNameOfBadHqlIsASyntaxProblem() {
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
		System.setOut(new PrintStream(printed));
		try {
			com.gallarel.dasservice.Test.main(new String[0]);
		}
		finally {
			System.setOut(out);
		}
		assertEquals("-------------- value is:cmp.org.certificate.testcertifconfirm.certifdata.Certificate",
				printed.toString().trim());
	}
}
