/*
 * Checks the MyBatis helper tools. MainTest.main removes its statement from the shared
 * configuration. DataMapperHelper writes a mapper document that MyBatis itself parses, and it
 * prints the statement ids of its XML. printed captures console output so that it can be checked.
 */
package com.gallarel.mybatis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.session.Configuration;
import org.junit.Test;

public class MyBatisToolsTest {

	static String printed(Runnable run) {
		// Swaps System.out for a buffer and restores it in finally, so a run that throws still
		// leaves the console working.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			run.run();
		}
		finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void mainTestClearsTheStatementsOfItsKey() {
		Configuration configuration = MyBatisUtil.getSqlSessionFactory().getConfiguration();
		assertTrue(configuration.hasStatement("getList-JYJLQueryObj"));
		String printed = printed(() -> MainTest.main(new String[0]));
		assertTrue(printed, printed.contains("JYJLQueryObj===================== key is:"));
		// The statement is now gone from the shared configuration for the rest of the JVM's tests.
		assertFalse(configuration.hasStatement("getList-JYJLQueryObj"));
	}

	@Test
	public void mapperDocuments() {
		String xml = new DataMapperHelper().genXml();
		assertTrue(xml, xml.contains("<mapper namespace=\"com.gallarel.mybatis.DataMapper\">"));
		assertTrue(xml, xml.contains("select user_name,user_desc from org_user  ${a}"));
		// MyBatis reads the document, with its DTD, and registers its statements
		Configuration generated = new Configuration();
		// A fresh Configuration leaves the shared one untouched.
		new XMLMapperBuilder(new ByteArrayInputStream(xml.getBytes()), generated, "generated", generated.getSqlFragments()).parse();
		assertTrue(generated.hasStatement("getList"));
		String printed = printed(() -> new DataMapperHelper().xml2Sca());
		assertTrue(printed, printed.contains("id is:getUserCount"));
	}
}
