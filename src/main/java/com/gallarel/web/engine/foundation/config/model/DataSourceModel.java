package com.gallarel.web.engine.foundation.config.model;

import java.util.List;

/**
 * One dataSource element of app.xml. AppProperty passes lists in file order, never null, though
 * they may be empty.
 */
public class DataSourceModel {

	private String name;
	private List<PropertyModel> runPropertyChildrens;
	private List<String> mappingStr;

	public DataSourceModel(String name, List<PropertyModel> runPropertyChildrens, List<String> mappingStr) {
		this.name = name;
		this.runPropertyChildrens = runPropertyChildrens;
		this.mappingStr = mappingStr;
	}

	/**
	 * The name attribute, or null when it is absent.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The Hibernate properties of this data source.
	 */
	public List<PropertyModel> getRunPropertyChildrens() {
		return runPropertyChildrens;
	}

	/**
	 * The mapping resources of this data source.
	 */
	public List<String> getMappingStr() {
		return mappingStr;
	}
}
