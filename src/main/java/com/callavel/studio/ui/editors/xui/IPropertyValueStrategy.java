/*
 * Turns a DataSet from a property dialog into the string stored as the property value.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.data.DataSet;

/**
 * 返回转换后的对话框编辑值
 * 
 */
public interface IPropertyValueStrategy {
	public String transformPropertyValue(DataSet ds);
}
