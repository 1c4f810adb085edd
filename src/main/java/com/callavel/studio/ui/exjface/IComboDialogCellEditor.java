package com.callavel.studio.ui.exjface;

import java.util.List;

/**
 * ComboDialogCellEditor的行为提供者，按行决定编辑方式
 */
public interface IComboDialogCellEditor {

	/**
	 * 编辑方式：0 下拉选择(getItems)，2 打开对话框(openDialog)，其他为只用文本框
	 */
	public int getType(int rowIndex);

	/**
	 * 下拉项，每项为 {值, 显示名}
	 */
	public List<String[]> getItems(int rowIndex);

	/**
	 * 文本框是否可以直接输入
	 */
	public boolean isEditable(int rowIndex);

	public void openDialog(int rowIndex);
}
