/*
 * Holds one table for the wizard's display, with its change status and the column and index rows
 * shown under it.
 */
package com.callavel.studio.createphysicaltable.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 向导中显示的表
 */
public class TableDisp {
	private String tableName;
	// 0 未改变，1 改变，2 新增
	private int status;
	/**
	 * The lists are created up front and returned live, so getColumns and getIndexes never return
	 * null on a new object.
	 */
	private List<ColumnDisp> columns = new ArrayList<ColumnDisp>();
	private List<IndexDisp> indexes = new ArrayList<IndexDisp>();

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<ColumnDisp> getColumns() {
		return columns;
	}

	public void addColumn(ColumnDisp column) {
		columns.add(column);
	}

	public List<IndexDisp> getIndexes() {
		return indexes;
	}

	public void addIndex(IndexDisp index) {
		indexes.add(index);
	}
}
