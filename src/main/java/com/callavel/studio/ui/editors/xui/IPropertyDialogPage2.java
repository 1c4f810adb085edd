/*
 * Page contract that opens its own new dialog for a PropertyItem and returns an Object result in
 * one call.
 */
package com.callavel.studio.ui.editors.xui;

/**
 * 属性编辑器页面接口，展示新的对话框
 *
 */
public interface IPropertyDialogPage2 {	
	public Object showNewDlg(PropertyItem pi);
}
