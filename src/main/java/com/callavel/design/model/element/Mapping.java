/*
 * Maps one concept to its tables; the lookups scan tableList in order and return the first match
 * or null.
 */
package com.callavel.design.model.element;

import com.callavel.design.model.annotation.ValidateConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 概念到表的映射：&lt;mapping concept=""&gt;&lt;table&gt;...&lt;/table&gt;&lt;/mapping&gt;
 */
public class Mapping extends BaseMElement {
	@ValidateConfig(refType = "CONCEPT")
	private String concept;
	private List<Table> tableList = new ArrayList<Table>();

	public String getConcept() {
		return concept;
	}

	public void setConcept(String concept) {
		setProperty("concept", concept);
	}

	public List<Table> getTableList() {
		return tableList;
	}

	/**
	 * 主表(owner-table)，没有时取第一个表
	 */
	public Table getOwnerTable() {
		for (Table t : tableList) {
			if ("owner-table".equals(t.getType()))
				return t;
		}
		// Falls back to the first table, or null when there is none; e.g., tables [relation-table
		// A, B] give A.
		return tableList.size() > 0 ? tableList.get(0) : null;
	}

	public Table getTableByTable(String tableName) {
		for (Table t : tableList) {
			// A table without a name never matches, and a null tableName matches nothing.
			if (t.getName() != null && t.getName().equals(tableName))
				return t;
		}
		return null;
	}
}
