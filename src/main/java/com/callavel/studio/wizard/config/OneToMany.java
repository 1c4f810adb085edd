/*
 * Mutable holder for one table's settings: its name, a concept-to-column map, primary-key and
 * ignore lists, a column map whose keys each collect a list of attribute maps, and a discriminator
 * with its type.
 */
package com.callavel.studio.wizard.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OneToMany {
	private String table;
	private Map<String, String> cptMap = new LinkedHashMap<String, String>();
	private List<String> primaryKeys = new ArrayList<String>();
	private List<String> ignores = new ArrayList<String>();
	private Map<String, List<Map<String, String>>> colMap = new LinkedHashMap<String, List<Map<String, String>>>();
	private String discriminator;
	private String discriminatorType;

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public Map<String, String> getCptMap() {
		return cptMap;
	}

	/**
	 * Repeating a concept replaces its earlier column but keeps its first position.
	 */
	public void addCptMap(String concept, String column) {
		this.cptMap.put(concept, column);
	}

	public List<String> getPrimaryKeys() {
		return primaryKeys;
	}

	public void addPrimaryKey(String primaryKey) {
		this.primaryKeys.add(primaryKey);
	}

	public List<String> getIgnores() {
		return ignores;
	}

	public void addIgnore(String ignore) {
		this.ignores.add(ignore);
	}

	public Map<String, List<Map<String, String>>> getColMap() {
		return colMap;
	}

	/**
	 * Appends to the list stored for column, creating that list on first use; for example, two
	 * calls with "id" give {"id"=[a, b]}, and key order follows first insertion.
	 */
	public void addColMap(String column, Map<String, String> attribute) {
		if (this.colMap.containsKey(column)) {
			this.colMap.get(column).add(attribute);
		} else {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			list.add(attribute);
			this.colMap.put(column, list);
		}
	}

	public String getDiscriminator() {
		return discriminator;
	}

	public void setDiscriminator(String discriminator) {
		this.discriminator = discriminator;
	}

	/**
	 * getDistype and setDistype read and write the discriminatorType field.
	 */
	public String getDistype() {
		return discriminatorType;
	}

	public void setDistype(String distype) {
		this.discriminatorType = distype;
	}
}
