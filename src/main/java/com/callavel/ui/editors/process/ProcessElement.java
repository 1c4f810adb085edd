/*
 * Adapts a model element (IMElement) to the designer's IDesignerElement interface. Name, property
 * list, event list, data model and config element are held locally through plain setters. Property
 * writes go straight to the wrapped element, while reads come from the locally held PropertyItem
 * list. Base path, parent element and XUI model are always null here.
 */
package com.callavel.ui.editors.process;

import com.callavel.design.model.element.IMElement;
import com.callavel.studio.ui.editors.IDataModel;
import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.xui.EventItem;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.XuiDataModel;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ProcessElement implements IDesignerElement
{
	String name;
	IMElement mElement;
	List<PropertyItem> propertyList = new ArrayList<PropertyItem>();
	List<EventItem> eventItemList = new ArrayList<EventItem>();
	IDataModel dataModelRef;
	Element configElement;

	public String getBasePath()
	{
		return null;
	}

	public IDataModel getDataModel()
	{
		return this.dataModelRef;
	}

	public String getName()
	{
		return name;
	}

	public org.w3c.dom.Element getOriginElement()
	{
		// The source DOM element is kept in the wrapped element's user data under "ownerElement";
		// mElement must have been set first.
		return (org.w3c.dom.Element) mElement.getUserData("ownerElement");
	}

	public IDesignerElement getParentElement()
	{
		return null;
	}

	/**
	 * Linear search by exact name; the first match wins, and null is returned when nothing
	 * matches.
	 */
	public PropertyItem getPropertyItem(String propertyName)
	{
		for (PropertyItem pi : propertyList)
			if (pi.getName().equals(propertyName))
				return pi;
		return null;
	}

	/**
	 * A missing property reads as an empty string rather than null.
	 */
	public String getProperyValue(String name)
	{
		PropertyItem p = getPropertyItem(name);
		if (p != null)
		{
			return p.getValue();
		}
		else
		{
			return "";
		}
	}

	public void setDataModel(IDataModel data)
	{
		this.dataModelRef = data;
	}

	public void setPropertyList(List<PropertyItem> propertyList)
	{
		this.propertyList = propertyList;
	}

	public IMElement getMElement()
	{
		return mElement;
	}

	public void setMElement(IMElement element)
	{
		mElement = element;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Writes only to the wrapped element; propertyList is left as it is, and true is always
	 * returned.
	 */
	public boolean setPropertyValue(String name, String value)
	{
		mElement.setProperty(name, value);
		return true;
	}

	public Element getConfigElement()
	{
		return configElement;
	}

	public void setConfigElement(Element configElement)
	{
		this.configElement = configElement;
	}

	public List<PropertyItem> getPropertyList()
	{
		return this.propertyList;
	}

	public List<EventItem> getEventItemList()
	{
		return eventItemList;
	}

	public void setEventItemList(List<EventItem> eventItemList)
	{
		this.eventItemList = eventItemList;
	}

	public XuiDataModel getXuiDataModel()
	{
		return null;
	}
}
