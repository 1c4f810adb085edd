/*
 * Mutable holder for one table's settings: table and concept names, ordered primary-key and ignore
 * lists that accept duplicates, and a string map kept in insertion order.
 */
package com.callavel.studio.wizard.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ManyToOneTable {
	private String table;
	private String concept;
	private List<String> primaryKeys = new ArrayList<String>();
	private List<String> ignores = new ArrayList<String>();
	private Map<String, String> colMap = new LinkedHashMap<String, String>();
	
	public String getTable() {
		return table;
	}
	public void setTable(String table) {
		this.table = table;
	}
	public String getConcept() {
		return concept;
	}
	public void setConcept(String concept) {
		this.concept = concept;
	}
	/**
	 * Returns the live list, so changes made by callers alter this object.
	 */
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
	public Map<String, String> getColMap() {
		return colMap;
	}
	/**
	 * The first argument is the key; repeating a key replaces the earlier value but keeps its
	 * original position.
	 */
	public void addColMap(String table, String attribute) {
		this.colMap.put(table, attribute);
	}
}
