/*
 * Records how one column differs between the database and the model: the column found in the
 * database, the column the model defines, and a status code. The bean only stores what it is given
 * and checks nothing.
 */
package com.callavel.studio.createphysicaltable.model;

import com.callavel.db.model.TableColumn;

/**
 * 字段的变化信息
 */
public class ColumnChangedInfo {
	// 0 未改变，1 改变，2 新增，3 删除
	private int status;
	// 数据库中的字段
	private TableColumn oldColumn;
	// 模型中定义的字段
	private CreateColumnInfoBean newColumn;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public TableColumn getOldColumn() {
		return oldColumn;
	}

	public void setOldColumn(TableColumn oldColumn) {
		this.oldColumn = oldColumn;
	}

	public CreateColumnInfoBean getNewColumn() {
		return newColumn;
	}

	public void setNewColumn(CreateColumnInfoBean newColumn) {
		this.newColumn = newColumn;
	}
}
