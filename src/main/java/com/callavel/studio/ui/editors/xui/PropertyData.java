/*
 * A plain holder for one property's description: its name, display text, editor, data source,
 * type, value and flags. Callers fill it through the constructor and the setters. It has no
 * behaviour of its own, except that getValue never returns null.
 */
package com.callavel.studio.ui.editors.xui;

public class PropertyData {
	/**
	 * Selection flag, separate from the property value.
	 */
	boolean checked;
	// 属性名称
	String attributeName;
	// 显示名称
	String displayName;
	// 描述
	String desc;
	// 编辑器
	String editorName;
	// 数据源
	String dataSource;
	//数据类型
	String dataType;
	//值
	String value;
	//属性类型
	String propType;
	
	/**
	 * Path of the property, set with the other descriptive fields in the constructor.
	 */
	String path;
	//特殊处理策略类名
	String transStrategy;
	/**
	 * No constructor argument sets this; it stays null until setDemo is called.
	 */
	String demo;
	//依赖于某个属性
	String dependOn;
	
	/**
	 * Boxed but defaulted to false, so the getters do not return null unless a caller passes null.
	 */
	Boolean readOnly = false;
	Boolean required = false;
	
	/**
	 * Element the property belongs to; set only through the setter.
	 */
	XuiElement owerElement;
	String groupName;
	
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public XuiElement getOwerElement() {
		return owerElement;
	}

	public void setOwerElement(XuiElement owerElement) {
		this.owerElement = owerElement;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * The constructor leaves propType, transStrategy, dependOn, demo, groupName and owerElement
	 * null.
	 */
	public PropertyData(String attributeName, String value, String dataType,
			String dataSource, String desc, String displayName,
			String editorName,String path) {
		super();
		this.attributeName = attributeName;
		this.value = value;
		this.dataType = dataType;
		this.dataSource = dataSource;
		this.desc = desc;
		this.displayName = displayName;
		this.editorName = editorName;
		this.path = path;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getEditorName() {
		return editorName;
	}

	public void setEditorName(String editorName) {
		this.editorName = editorName;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getValue() {
		// A null value is returned as "", so callers can compare without a null check.
		return value==null?"":value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getPropType() {
		return propType;
	}

	public void setPropType(String propType) {
		this.propType = propType;
	}

	public String getTransStrategy() {
		return transStrategy;
	}

	public void setTransStrategy(String transStrategy) {
		this.transStrategy = transStrategy;
	}

	public String getDependOn() {
		return dependOn;
	}

	public void setDependOn(String dependOn) {
		this.dependOn = dependOn;
	}

	public Boolean getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public String getDemo() {
		return demo;
	}

	public void setDemo(String demo) {
		this.demo = demo;
	}

	

}
