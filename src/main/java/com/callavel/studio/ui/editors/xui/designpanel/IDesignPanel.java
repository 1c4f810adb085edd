/*
 * Lets the editor drive every design panel the same way: attach the editor part, push and read the
 * selection, pass the palette choice, and save.
 */
package com.callavel.studio.ui.editors.xui.designpanel;

import com.callavel.studio.ui.editors.xui.XuiEditorPart;
import com.callavel.studio.ui.editors.xui.XuiElement;

import java.util.List;

/**
 * xui设计器中的设计面板(窗体、excel、报表)，由DesignPanelContainer切换显示
 */
public interface IDesignPanel {

	public void setEditorPart(XuiEditorPart editorPart);

	/**
	 * 设置当前选中的元素
	 */
	public void setXuiElements(List<XuiElement> elements);

	public List<XuiElement> getCurrentElements();

	/**
	 * 设置工具箱中选中的组件，空串表示取消
	 */
	public void setSelectPalleteItem(String item);

	public void doSave();
}
