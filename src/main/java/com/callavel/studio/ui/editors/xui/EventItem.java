/*
 * Mutable holder for one event of a designer element: name, value, edit text, types, group,
 * parameters, template, flags, owner element and value editor. The enabled flag stays in step with
 * the editor both ways. setEnabled pushes the flag to an attached editor, and setCellEditor gives
 * a new editor this item and the current flag. updateCellEditorValue copies the value into the
 * editor, and dispose drops both references.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.xui.propeditor.EventValueEdit;
import com.callavel.studio.util.CommonUtil;

/**
 * 组件的事件信息
 * 
 */
public class EventItem {
	/** 事件名称 */
	private String name;  
	/** 事件值 */
	private String value;  
	/** 事件值的编辑文本 */
	private String text;
	/** 事件值的数据类型 */
	private String dataType;
	/** 事件的类型 */
	private String type;
	/** 事件所属的组名 */
	private String groupName;
	/** 事件的参数 */
	private String parameters;
	/** 事件对应的模板名 */
	private String templateName;
	/** 事件的显示名称 */
	private String displayName;
	/** 事件有变化 */
	private boolean changeTyped;
	/** 事件的是否可编辑：true可编辑，false不可编辑 */
	private boolean enabled = true;
	/** 事件值的编辑控件 */
	private EventValueEdit cellEditor;
	/** 事件启用条件 */
	private String enabledCondition; 
	/** 是否为组件的必需事件 */
	private boolean required;
	/** 是否为script类型的事件 */
	private boolean script;
	
	/** 事件所属的元素对象 */
	private IDesignerElement owerElement;
		
	public boolean isChangeTyped() {
		return changeTyped;
	}

	public void setChangeTyped(boolean changeTyped) {
		this.changeTyped = changeTyped;
	}

	/**
	 * An empty display name falls back to the event name, e.g. displayName "" with name "onClick"
	 * returns "onClick".
	 */
	public String getDisplayName() {
		if (!CommonUtil.isEmpty(displayName)) {
			return displayName;
		}
		return name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getEnabledCondition() {
		return enabledCondition;
	}

	public void setEnabledCondition(String enableCondition) {
		this.enabledCondition = enableCondition;
	}
	
	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * With no editor attached the flag is only stored, and setCellEditor applies it later.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (cellEditor != null) {
			cellEditor.setEnabled(enabled);
		}
	}

	/**
	 * Passing null detaches the editor; attaching one stores this item in it through setData.
	 */
	public void setCellEditor(EventValueEdit editor) {
		cellEditor = editor;
		if (editor != null) {
			editor.setData(this);
			editor.setEnabled(isEnabled());
		}
	}
	
	public EventValueEdit getCellEditor() {
		return cellEditor;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String p) {
		this.parameters = p;
	}

	public boolean isScript() {
		return script;
	}

	public void setScript(boolean s) {
		this.script = s;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public IDesignerElement getOwerElement() {
		return owerElement;
	}

	public void setOwerElement(IDesignerElement owerElement) {
		this.owerElement = owerElement;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Writes value, not text, into the editor; with no editor nothing happens.
	 */
	public void updateCellEditorValue() {
		if (cellEditor != null) {
			cellEditor.setText(getValue());
		}
	}
	
	/**
	 * Only drops the references; the editor itself is not disposed here.
	 */
	public void dispose() {
		cellEditor = null;
		owerElement = null;
	}
}
