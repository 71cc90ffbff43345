package com.gallarel.web.engine.foundation.config.model;

/**
 * Basic settings of app.xml. Each string is the trimmed text of its element, or null when that
 * element is absent.
 */
public class BasicPropertyModel {

	private String runTimeJndi;
	private String srcPrefix;
	private boolean queryCached;

	public BasicPropertyModel(String runTimeJndi, String srcPrefix, boolean queryCached) {
		this.runTimeJndi = runTimeJndi;
		this.srcPrefix = srcPrefix;
		this.queryCached = queryCached;
	}

	/**
	 * The name of the runtime data source.
	 */
	public String getRunTimeJndi() {
		return runTimeJndi;
	}

	/**
	 * The prefix put before the mapping paths of a .dasconf file.
	 */
	public String getSrcPrefix() {
		return srcPrefix;
	}

	public boolean isQueryCached() {
		return queryCached;
	}
}
