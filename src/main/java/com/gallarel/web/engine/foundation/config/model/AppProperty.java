/*
 * Parses app.xml lazily, once, under the class lock. The private constructor reads the basic
 * element into a BasicPropertyModel. When a dataSources element exists, it turns each dataSource
 * child into a DataSourceModel holding its name, its property name-value pairs and its mapping
 * texts, all trimmed.
 */
package com.gallarel.web.engine.foundation.config.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The platform settings, read once from app.xml on the class path: the basic settings and the
 * data sources with their Hibernate properties and mapping resources.
 */
public class AppProperty {

	private static AppProperty instance;

	private BasicPropertyModel basicProperty;

	private DataSourcesModel dataSources;

	public static synchronized AppProperty getInstance() {
		if (instance == null)
			instance = new AppProperty("app.xml");
		return instance;
	}

	private AppProperty(String fileName) {
		Document doc;
		try {
			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
			// Any read or parse failure ends in an IllegalStateException that names the file.
			// Because instance is never assigned, the next getInstance call tries again.
			doc = new SAXReader().read(in);
		}
		catch (Exception e) {
			throw new IllegalStateException("can not read " + fileName, e);
		}
		Element root = doc.getRootElement();
		Element basic = root.element("basic");
		// queryCached is true only for the exact trimmed text "true". An absent element or any
		// other text, "TRUE" included, gives false.
		basicProperty = new BasicPropertyModel(basic.elementTextTrim("runTimeJndi"),
				basic.elementTextTrim("srcPrefix"), "true".equals(basic.elementTextTrim("queryCached")));
		Element sources = root.element("dataSources");
		// Without a dataSources element the field stays null rather than holding an empty model.
		if (sources == null)
			return;
		List<DataSourceModel> models = new ArrayList<DataSourceModel>();
		for (Iterator it = sources.elementIterator("dataSource"); it.hasNext();) {
			Element source = (Element) it.next();
			List<PropertyModel> properties = new ArrayList<PropertyModel>();
			for (Iterator it1 = source.elementIterator("property"); it1.hasNext();) {
				Element property = (Element) it1.next();
				properties.add(new PropertyModel(property.attributeValue("name"), property.getTextTrim()));
			}
			List<String> mappings = new ArrayList<String>();
			for (Iterator it1 = source.elementIterator("mapping"); it1.hasNext();) {
				mappings.add(((Element) it1.next()).getTextTrim());
			}
			// The order of the dataSource elements is kept, and so is the order of each one's
			// properties and mappings.
			models.add(new DataSourceModel(source.attributeValue("name"), properties, mappings));
		}
		dataSources = new DataSourcesModel(models);
	}

	public BasicPropertyModel getBasicProperty() {
		return basicProperty;
	}

	/**
	 * Null when app.xml lists no data sources.
	 */
	public DataSourcesModel getDataSources() {
		return dataSources;
	}
}
