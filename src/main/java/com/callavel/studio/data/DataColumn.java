/*
 * Describes one column of a DataSet: its field name, header, type, editor, width and flags.
 * Settings are made through setters that return the same instance, so calls can be chained.
 * DataSet reads these settings: validate checks the unique and required flags, and
 * getSearchFieldNames and getTreeColumnName pick columns by their flags. DataRecord.canFilt parses
 * the filter condition. Only setShowText and setEditorDataSource return nothing, so they cannot
 * sit inside a setter chain.
 */
package com.callavel.studio.data;

import com.callavel.studio.ui.exjface.IEditorDataSource;

import java.util.Map;

public class DataColumn {
	private String fieldName; // 字段的名称
	private String header;// 列的标题
	private String dataType; // 数据类型
	private String editor; // 编辑器名称
	private boolean visible = true; // 是否可见
	
	private boolean editable=true;// 是否可编辑 
	
	
	private String render;
	/**
	 * Width starts at 100, and setTreeColumn treats exactly this value as not yet chosen by the
	 * caller.
	 */
	private int length = 100; // 列的长度
	private boolean treeColumn = false; // 是否树型列
	private boolean searchField = false; // 是否作为搜索字段
	private boolean showText = true; // 是否显示内容
	private boolean sort = false;// 是否可以排序
	private String image;
	/**
	 * Holds a text rule of the form "field!=value" or "field==value", which DataRecord.canFilt
	 * parses to decide whether a record may be filtered on this column.
	 */
	private String disenableFilterCondition;// 自定义条件过滤不需要的Record
	private String dataSource;// 数据源
	private Map dsParams;//数据源需要的参数
	/**
	 * Read together with required by DataSet.validate, which compares each record's value for this
	 * column as text.
	 */
	private boolean unique;//是否唯一
	private boolean required;//是否必填
	
	private IEditorDataSource editorDataSource;


	public Map getDsParams() {
		return dsParams;
	}

	public boolean isUnique() {
		return unique;
	}

	public DataColumn setUnique(boolean unique) {
		this.unique = unique;
		return this;
	}

	public boolean isRequired() {
		return required;
	}

	public DataColumn setRequired(boolean required) {
		this.required = required;
		return this;
	}

	public DataColumn setDsParams(Map dsParams) {
		this.dsParams = dsParams;
		return this;
	}

	public String getDisenableFilterCondition() {
		return disenableFilterCondition;
	}

	public DataColumn setDisenableFilterCondition(
			String disenableFilterCondition) {
		this.disenableFilterCondition = disenableFilterCondition;
		return this;
	}

	public String getImage() {
		return image;
	}

	public DataColumn setImage(String image) {
		this.image = image;
		return this;
	}

	public String getFieldName() {
		return fieldName;
	}

	public DataColumn setFieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}

	/**
	 * True only for the exact, case-sensitive type text "bool"; a null data type gives false.
	 */
	public boolean isBoolType() {
		return "bool".equals(dataType);
	}

	public String getHeader() {
		return header;
	}

	public DataColumn setHeader(String header) {
		this.header = header;
		return this;
	}

	public String getDataType() {
		return dataType;
	}

	public DataColumn setDataType(String dataType) {
		this.dataType = dataType;
		return this;
	}

	public String getEditor() {
		return editor;
	}

	public DataColumn setEditor(String editor) {
		this.editor = editor;
		return this;
	}

	public String getRender() {
		return render;
	}

	public DataColumn setRender(String render) {
		this.render = render;
		return this;
	}

	public int getLength() {
		return length;
	}

	public DataColumn setLength(int length) {
		this.length = length;
		return this;
	}

	public boolean isEditable() {
		return editable;
	}

	public DataColumn setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public String getDataSource() {
		return dataSource;
	}

	public DataColumn setDataSource(String dataSource) {
		this.dataSource = dataSource;
		return this;
	}

	public boolean isVisible() {
		return visible;
	}

	public DataColumn setVisible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public boolean isTreeColumn() {
		return treeColumn;
	}
	
	/**
	 * Widens the width from 100 to 250 whenever the width still equals 100, whether the flag is
	 * set to true or false. A width set earlier to any other value is kept, and a later setLength
	 * call overrides the widening.
	 */
	public DataColumn setTreeColumn(boolean treeColumn) {
		this.treeColumn = treeColumn;
		if(length==100){//树型列使用默认长度时放大
			length=250;
		}
		return this;
	}

	public boolean isSearchField() {
		return searchField;
	}

	public DataColumn setSearchField(boolean searchField) {
		this.searchField = searchField;
		return this;
	}

	public boolean isShowText() {
		return showText;
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
	}

	public boolean isSort() {
		return sort;
	}

	public DataColumn setSort(boolean sort) {
		this.sort = sort;
		return this;
	}

	public IEditorDataSource getEditorDataSource() {
		return editorDataSource;
	}

	public void setEditorDataSource(IEditorDataSource editorDataSource) {
		this.editorDataSource = editorDataSource;
	}


}
