/*
 * Page of a property editor popup. It is given the PropertyItem being edited and a strategy that
 * turns its data into a value. It then reports a validity message, or null when valid, and the
 * return value.
 */
package com.callavel.studio.ui.editors.xui;

/**
 * 属性编辑器弹出框的页面接口定义
 * 
 */
public interface IPropertyDialogPage {
	
	/**
	 * Action name whose value is the same text as the constant's name.
	 */
	String ACTION_REFRESH_PROPERTY_EDITOR_LIST = "ACTION_REFRESH_PROPERTY_EDITOR_LIST";
	
	public Object getReturnValue();
	
	/** 判断设置的值是否有效，若无效返回提示内容，若是返回null **/
	public String isValid();
	
	public void setReturnValueStrategy(IPropertyValueStrategy txf);
	
	public void setPropertyItem(PropertyItem pi);
}
