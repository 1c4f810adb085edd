/*
 * Builds a four-column data set from the column children of a data component. Label and alias
 * default to the column name when they are missing or empty.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.data.DataSet;

import org.w3c.dom.Element;

/**
 * 窗体中数据组件的数据源信息
 */
public class XuiDataSourceManager {

	/**
	 * 数据组件(data、bizData)定义的列(column子元素)组成的数据集，
	 * 字段：name(列名)、label(显示名，未设置时同列名)、alias(别名，未设置时同列名)、data-type(类型)
	 */
	public static DataSet getDataRelationDataSet(XuiElement dataElement) {
		DataSet ds = new DataSet();
		ds.addColumn("name", "列名", "string");
		ds.addColumn("label", "显示名", "string");
		ds.addColumn("alias", "别名", "string");
		ds.addColumn("data-type", "类型", "string");
		for (Element column : W3cDocumentHelper.getChildXmlElementList(dataElement.getOriginElement(), "column")) {
			String name = column.getAttribute("name");
			String label = column.getAttribute("label");
			// getAttribute returns "" for an absent attribute, so missing and empty are treated
			// alike, e.g. a column named id with no label gets label id.
			if (label.equals("")) {
				label = name;
			}
			String alias = column.getAttribute("alias");
			if (alias.equals("")) {
				alias = name;
			}
			ds.addRecord(new Object[] { name, label, alias, column.getAttribute("type") });
		}
		return ds;
	}
}
