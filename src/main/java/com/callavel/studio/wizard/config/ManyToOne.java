/*
 * Collects ManyToOneTable entries keyed by table name in insertion order; adding an existing name
 * replaces its entry but keeps its first position.
 */
package com.callavel.studio.wizard.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class ManyToOne {
	private Map<String, ManyToOneTable> tableMap = new LinkedHashMap<String, ManyToOneTable>();

	public Map<String, ManyToOneTable> getTableMap() {
		return tableMap;
	}

	public void addTableMap(String tableName, ManyToOneTable t) {
		this.tableMap.put(tableName, t);
	}
}
