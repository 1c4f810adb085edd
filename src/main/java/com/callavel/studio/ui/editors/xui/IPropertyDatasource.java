/*
 * Supplies a DataSet for a given PropertyItem to a property editor.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.data.DataSet;

/**
 * 为属性编辑器提供数据源
 * 
 */
public interface IPropertyDatasource {
	public DataSet getDatasource(PropertyItem propertyItem);
}
