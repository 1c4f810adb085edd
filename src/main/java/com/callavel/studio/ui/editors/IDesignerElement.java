/*
 * Defines the contract for an element shown in the designer. It exposes a name, a data model,
 * editable event and property lists with by-name value access, and a parent element. It carries
 * two XML views: a W3C DOM origin element and a dom4j configuration element.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.ui.editors.xui.EventItem;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.XuiDataModel;

import java.util.List;

import org.w3c.dom.Element;

public interface IDesignerElement {
	public String getName();

	public void setName(String name);

	public String getBasePath();

	public IDataModel getDataModel();

	public void setDataModel(IDataModel dataModel);

	/**
	 * Separate from getDataModel. This getter returns the concrete XUI model type rather than the
	 * general interface.
	 */
	public XuiDataModel getXuiDataModel();

	/**
	 * 事件列表
	 * 
	 * @return
	 */
	public List<EventItem> getEventItemList();

	public void setEventItemList(List<EventItem> eventList);

	/**
	 * 属性类
	 * 
	 * @param propName
	 * @return
	 */
	public PropertyItem getPropertyItem(String propName);

	/**
	 * 属性列表
	 * 
	 * @param propertyList
	 */
	public void setPropertyList(List<PropertyItem> propertyList);

	public List<PropertyItem> getPropertyList();

	public String getProperyValue(String name);

	public boolean setPropertyValue(String name, String value);

	/**
	 * 原始元素
	 * 
	 * @return
	 */
	public Element getOriginElement();

	/**
	 * 配置元素
	 * 
	 * @param configElement
	 */
	public void setConfigElement(org.dom4j.Element configElement);

	/**
	 * Unlike getOriginElement, which returns a W3C DOM node, this configuration element uses the
	 * dom4j API.
	 */
	public org.dom4j.Element getConfigElement();

	public IDesignerElement getParentElement();
}
