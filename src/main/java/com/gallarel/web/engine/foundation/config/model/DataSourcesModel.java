/*
 * Holds the data sources in app.xml order; the getter returns the stored list itself.
 */
package com.gallarel.web.engine.foundation.config.model;

import java.util.List;

public class DataSourcesModel {

	private List<DataSourceModel> childrens;

	public DataSourcesModel(List<DataSourceModel> childrens) {
		this.childrens = childrens;
	}

	public List<DataSourceModel> getChildrens() {
		return childrens;
	}
}
