/*
 * Describes one table column by table name, column name and SQL type name, and collects the
 * ColumnUnit entries it maps to.
 */
package com.callavel.d2o.config;

import java.util.ArrayList;
import java.util.List;

public class ColumnConfigure {
	private String tableName = null;
	private String columnName = null;
	private String sqlTypeName = null;
	/**
	 * Starts empty and is never replaced, so getUnits never returns null.
	 */
	private List<ColumnUnit> units = new ArrayList<ColumnUnit>();

	public String getColumnName() {
		return columnName;
	}

	/**
	 * Null units are skipped, so adding through this method never puts null in the list.
	 */
	public void addUnit(ColumnUnit unit) {
		if (unit != null)
			units.add(unit);
	}

	public List<ColumnUnit> getUnits() {
		return units;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getSqlTypeName() {
		return sqlTypeName;
	}

	public void setSqlTypeName(String sqlTypeName) {
		this.sqlTypeName = sqlTypeName;
	}
}
