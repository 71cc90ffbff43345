package com.gallarel.form.api;

import java.io.InputStream;
import java.util.Properties;

/**
 * The form settings, read once from mform.properties on the class path.
 */
public class MFormContext {

	private static FormProperties formProperties;

	/**
	 * Synchronized so the file is read once. A failed read leaves formProperties null, so the next
	 * call reads again.
	 */
	public static synchronized FormProperties getFormProperties() {
		if (formProperties == null) {
			Properties properties = new Properties();
			try {
				InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("mform.properties");
				// A missing file gives a null stream, and load throws; the catch turns that into
				// IllegalStateException.
				properties.load(in);
				in.close();
			}
			catch (Exception e) {
				throw new IllegalStateException("can not read mform.properties", e);
			}
			formProperties = new FormProperties(properties);
		}
		return formProperties;
	}

	public static class FormProperties {

		// An entity is bound to a data source by a key "entity.<entity name>".
		private static final String ENTITY_PREFIX = "entity.";

		private Properties properties;

		FormProperties(Properties properties) {
			this.properties = properties;
		}

		/**
		 * The default data source of the form service.
		 */
		public String getDSName() {
			return properties.getProperty("dsName");
		}

		public String getDbType() {
			return properties.getProperty("dbType");
		}

		/**
		 * The folder that mapping paths of a .dasconf file are joined to; empty: paths as written.
		 */
		public String getRootSrc() {
			return properties.getProperty("rootSrc");
		}

		/**
		 * The folder that foundation/ mapping paths are joined to.
		 */
		public String getResourceRoot() {
			return properties.getProperty("resourceRoot");
		}

		/**
		 * The data source the entity is bound to, or null.
		 */
		public String getDSNameByEntity(String entityName) {
			// For example, "dastest.form.Widget" is looked up as "entity.dastest.form.Widget". The
			// result is null when no such key exists.
			return properties.getProperty(ENTITY_PREFIX + entityName);
		}

		/**
		 * True when any entity has a key of its own, whatever its value.
		 */
		public boolean hasExtDataSources() {
			for (Object key : properties.keySet()) {
				if (((String) key).startsWith(ENTITY_PREFIX))
					return true;
			}
			return false;
		}
	}
}
