package com.gallarel.form.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the query entities of the forms: entity name to its map of property to column.
 */
public class FormContainer {

	/**
	 * Built eagerly, so every caller shares this one map.
	 */
	private static final FormContainer instance = new FormContainer();

	private HashMap queryEntityPros = new HashMap();

	public static FormContainer getInstance() {
		return instance;
	}

	/**
	 * The live map; a query entity is registered by putting its property map into it.
	 */
	public HashMap getQueryEntityPros() {
		return queryEntityPros;
	}

	public Map getQueryEntityProsByName(String entityName) {
		// Null for an entity never registered.
		return (Map) queryEntityPros.get(entityName);
	}
}
