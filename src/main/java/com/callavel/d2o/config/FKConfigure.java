/*
 * Describes a foreign key: the referencing table, its columns and data types each kept in the
 * order added, and FKUnit entries that each name a referenced table and concepts.
 */
package com.callavel.d2o.config;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FKConfigure {
	/**
	 * Values for FKUnit's relationOwner field, which starts as RELATION_OWNER_FK.
	 */
	public final static String RELATION_OWNER_PK = "PK_OWNER";
	public final static String RELATION_OWNER_FK = "FK_OWNER";

	private String fkTable = null;
	private LinkedList<String> columns = new LinkedList<String>();
	private LinkedList<String> dataTypes = new LinkedList<String>();
	private List<FKUnit> units = new ArrayList<FKUnit>();

	public List<String> getColumns() {
		return columns;
	}

	/**
	 * Appends at the end with no duplicate check, so a column added twice appears twice.
	 */
	public void addColumn(String column) {
		columns.addLast(column);
	}

	public List<String> getDataTyeps() {
		return dataTypes;
	}

	public void addDataTyep(String dataType) {
		dataTypes.addLast(dataType);
	}

	public String getFkTable() {
		return fkTable;
	}

	public void setFkTable(String fkTable) {
		this.fkTable = fkTable;
	}

	public void addUnit(FKUnit unit) {
		if (unit != null)
			units.add(unit);
	}

	public List<FKUnit> getUnits() {
		return units;
	}

	/**
	 * Returns null instead of throwing when no unit has been added.
	 */
	public FKUnit getFirstUnit() {
		if (units.size() > 0) {
			return units.get(0);
		} else {
			return null;
		}
	}
}
