/*
 * Builds MyBatis mapper XML in memory with dom4j and reads an existing mapper file back. genXml()
 * feeds two sample SQL strings into genXml(String, String). That method returns a document with
 * the MyBatis mapper doctype, a HashMap result map and two select statements under the DataMapper
 * namespace, and the no-argument form serialises it with asXML. xml2Sca parses UserMapper.xml from
 * the classpath and prints the id and text of each select.
 */
package com.gallarel.mybatis;

import java.io.InputStream;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DataMapperHelper {

	public String genXml(){

		// ${a} is MyBatis text substitution: the value under key "a" of the HashMap parameter is
		// pasted into the SQL unchanged, for example a = "where user_name like 'a%'".
		String selectListSql = "select user_name,user_desc from org_user  ${a}";
		String selectCountSql = "select count(*) c from org_user;";

		Document doc = genXml(selectListSql,selectCountSql);
		String xml = doc.asXML();
		return xml;
	}

	public Document genXml(String selectListSql,String selectCountSql){

		Document doc = DocumentHelper.createDocument();
		doc.setEntityResolver(new EntityResolver() {
			// For the MyBatis mapper public ID the DTD is read from the classpath root. Returning
			// null for any other ID leaves resolution to the parser's default.
			public InputSource resolveEntity(String publicId, String systemId) {
				if (publicId.equals("-//mybatis.org//DTD Mapper 3.0//EN")) {
					InputStream in = getClass().getResourceAsStream("/mybatis-3-mapper.dtd");
					return new InputSource(in);
				}
				return null;
			}
		});

		doc.addDocType("mapper", "-//mybatis.org//DTD Mapper 3.0//EN", "http://mybatis.org/dtd/mybatis-3-mapper.dtd");

		Element mapperEle = doc.addElement("mapper");
		// The namespace must match DataMapper's qualified name so statement ids resolve as
		// "com.gallarel.mybatis.DataMapper.<id>".
		mapperEle.addAttribute("namespace", "com.gallarel.mybatis.DataMapper");


		Element resultMapEle = mapperEle.addElement("resultMap");
		resultMapEle.addAttribute("id", "get-list-result");
		resultMapEle.addAttribute("type", "java.util.HashMap");




		// The list statement points at the HashMap result map, so each row comes back as a map of
		// column to value. Both statements are select elements, which the mapper DTD accepts.
		Element getListEle = mapperEle.addElement("select");
		getListEle.addText(selectListSql);
		getListEle.addAttribute("id", "getList");
		getListEle.addAttribute("resultMap", "get-list-result");
		getListEle.addAttribute("parameterType", "java.util.HashMap");


		Element getCountEle = mapperEle.addElement("select");
		getCountEle.addText(selectCountSql);
		getCountEle.addAttribute("id", "get-list-result");
		getCountEle.addAttribute("resultType", "int");
		getCountEle.addAttribute("parameterType", "java.util.HashMap");

		return doc;
	}


	public void xml2Sca(){

	 	SAXReader reader = new SAXReader();
        try {
		 	InputStream in = getClass().getClassLoader().getResourceAsStream("com/gallarel/mybatis/UserMapper.xml");
		 	Document document = reader.read(in);

	        // 通过document对象获取根节点
	        Element rootEle = document.getRootElement();

	        Iterator<Element> selects = rootEle.elementIterator("select");

	        while(selects.hasNext()){
	        	Element ele = selects.next();

	        	String id = ele.attributeValue("id");
	        	String value = ele.getText();

	        	System.out.println("id is:"+id);
	        	System.out.println("value is:"+value);
	        }

        } catch (DocumentException e) {
            // A parse failure is only printed, and the method then returns with no further output.
            e.printStackTrace();
        }
	}


}
