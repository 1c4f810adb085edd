/*
 * Carries a style change from the window design panel: the element at index i of elements takes
 * the style map at index i of styles. WindowDesignPanel.fireComponentStyleChangedEvent sends both
 * lists to the page as ids and styles.
 */
package com.callavel.studio.ui.editors.xui.designpanel;

import com.callavel.studio.ui.editors.xui.XuiElement;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * 组件样式修改事件：source为设计面板，elements与styles按下标一一对应
 */
public class ComponentStyleChangedEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private List<XuiElement> elements;
	private List<Map<String, String>> styles;

	public ComponentStyleChangedEvent(WindowDesignPanel source, List<XuiElement> elements, List<Map<String, String>> styles) {
		super(source);
		this.elements = elements;
		this.styles = styles;
	}

	public List<XuiElement> getElements() {
		return elements;
	}

	public List<Map<String, String>> getStyles() {
		return styles;
	}
}
