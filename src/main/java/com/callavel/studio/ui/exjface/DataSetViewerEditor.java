/*
 * Holds three string constants naming the cell editor kinds: text, combo box and dialog.
 */
package com.callavel.studio.ui.exjface;

/**
 * 编辑格子类型
 */
public class DataSetViewerEditor {

	public static final String TEXT_CELL_EDITOR = "TextCellEditor";
	public static final String COMBOBOX_CELL_EDITOR = "ComboboxEditor";
	public static final String DIALOG_CELL_EDITOR = "DialogEditor";
}
