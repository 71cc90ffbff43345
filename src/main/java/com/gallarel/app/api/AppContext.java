package com.gallarel.app.api;

import com.gallarel.web.engine.foundation.config.model.AppProperty;

/**
 * Static access to settings of the platform's app.xml.
 */
public class AppContext {

	/**
	 * Whether HQL queries use the query cache: the basic setting queryCached of app.xml.
	 */
	public static boolean isQueryCached() {
		// The first call parses app.xml, so it can throw IllegalStateException.
		return AppProperty.getInstance().getBasicProperty().isQueryCached();
	}
}
