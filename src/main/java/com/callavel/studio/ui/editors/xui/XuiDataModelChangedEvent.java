/*
 * Describes a change to the XUI data model for the listeners registered with it. Each constructor
 * fixes what kind of change it is: a property value change, a style property change, a source-code
 * change, or a caller-given type such as ADD, REMOVED or CHANGALL. Fields that do not apply to
 * that kind stay null.
 */
package com.callavel.studio.ui.editors.xui;

import java.util.EventObject;

public class XuiDataModelChangedEvent extends EventObject {
	private PropertyItem propData;
	private String propValue;
	private String oldValue;
	private XuiElement currentNode;
	/**
	 * 0 matches none of the constants; every constructor overwrites it.
	 */
	private int eventType = 0;
	private String sourceCode;
	private String styleProp;
	
	public static final int ADD = 1 ;
	public static final int DATACHANGED = 2 ;
	public static final int REMOVED = 3 ;
	public static final int CHANGALL = 4 ;
	public static final int SOURCECODE_CHANGED = 5 ;	
	
	public XuiDataModelChangedEvent(Object source,XuiElement currentNode,PropertyItem propData,String propValue) {
		super(source);
		this.currentNode = currentNode;
		this.propData = propData;
		this.propValue = propValue;
		this.eventType = DATACHANGED;
	}

	/**
	 * Style changes carry the style property name instead of a PropertyItem, so getPropData
	 * returns null for them.
	 */
	public XuiDataModelChangedEvent(Object source,XuiElement currentNode,String styleProp,String styleValue,String oldValue) {
		super(source);
		this.currentNode = currentNode;
		this.styleProp = styleProp;
		this.propValue = styleValue;
		this.oldValue = oldValue;
		this.eventType = DATACHANGED;
	}
	
	/**
	 * Same as the property constructor, but also records the previous value for getOldValue.
	 */
	public XuiDataModelChangedEvent(Object source,XuiElement currentNode,PropertyItem propData,String propValue,String oldValue) {
		super(source);
		this.currentNode = currentNode;
		this.propData = propData;
		this.propValue = propValue;
		this.oldValue = oldValue;
		this.eventType = DATACHANGED;
	}
	
	public String getOldValue() {
		return oldValue;
	}

	/**
	 * Used for structural changes; only the node and the given type are set, so the value fields
	 * stay null.
	 */
	public XuiDataModelChangedEvent(Object source,XuiElement currentNode,int eventType) {
		super(source);
		this.currentNode = currentNode;
		this.eventType = eventType;
	}
	
	/**
	 * Carries the new source text; the type is always SOURCECODE_CHANGED.
	 */
	public XuiDataModelChangedEvent(Object source,XuiElement currentNode,String sourceCode) {
		super(source);
		this.currentNode = currentNode;
		this.eventType = SOURCECODE_CHANGED;
		this.sourceCode = sourceCode;
	}	
	public String getSourceCode(){
		return sourceCode;
	}
	public PropertyItem getPropData() {
		return propData;
	}
	public void setPropData(PropertyItem propData) {
		this.propData = propData;
	}
	public String getPropValue() {
		return propValue;
	}
	public void setPropValue(String propValue) {
		this.propValue = propValue;
	}
	public XuiElement getCurrentNode() {
		return currentNode;
	}
	
	public String getStyleProp() {
		return styleProp;
	}
	public void setCurrentNode(XuiElement currentNode) {
		this.currentNode = currentNode;
	}
	public int getEventType() {
		return eventType;
	}
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}
}
