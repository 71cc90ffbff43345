package com.gallarel.app.api.helper;

import com.gallarel.dasservice.DASHelper;

import commonj.sdo.DataObject;

public class DataObjectHelper {

	/**
	 * A new DataObject of the entity's SDO type, its schema at the entity's package path: "a.b.Foo"
	 * is type Foo of namespace "http://a/b", defined by a/b/Foo.xsd.
	 */
	public static DataObject getDataObjectOfEntity(String entityName) {
		// The name must hold a package. With no dot, index is -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		int index = entityName.lastIndexOf(".");
		String name = entityName.substring(index + 1);
		String uri = "http://" + entityName.substring(0, index).replace('.', '/');
		return DASHelper.generateDataObject(uri, name + ".xsd", name);
	}
}
