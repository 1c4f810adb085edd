/*
 * Abstract SWT composite for panels that receive a list of data entries through setDataEntries and
 * then take value updates by parameter name through updateValue.
 */
package com.callavel.studio.ui.editors.xui.dialog;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * 以树形列表编辑一组数据项（如参数）的面板
 */
public abstract class AbsTreeEditor extends Composite {

	public AbsTreeEditor(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * 设置要编辑的数据项
	 */
	public abstract void setDataEntries(List entries);

	/**
	 * 更新指定数据项的值
	 */
	public abstract void updateValue(String paramName, String value);
}
