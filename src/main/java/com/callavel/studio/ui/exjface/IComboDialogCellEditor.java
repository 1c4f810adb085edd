/*
 * Per-row strategy for a combo/dialog cell editor: getType chooses the editing mode, getItems
 * defaults to no items, and subclasses supply isEditable and openDialog.
 */
package com.callavel.studio.ui.exjface;

import java.util.List;

/**
 * ComboDialogCellEditor的行为提供者，按行决定编辑方式
 */
public abstract class IComboDialogCellEditor {

	/**
	 * 编辑方式：0 下拉选择(getItems)，2 打开对话框(openDialog)，其他为只用文本框
	 */
	public abstract int getType(int rowIndex);

	/**
	 * 下拉项，每项为 {值, 显示名}；没有下拉项时为null
	 */
	public List<String[]> getItems(int rowIndex) {
		return null;
	}

	/**
	 * 文本框是否可以直接输入
	 */
	public abstract boolean isEditable(int rowIndex);

	public abstract void openDialog(int rowIndex);
}
