/*
 * One property element of a data source: its name attribute and its trimmed text, stored as given.
 */
package com.gallarel.web.engine.foundation.config.model;

public class PropertyModel {

	private String name;
	private String value;

	public PropertyModel(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
