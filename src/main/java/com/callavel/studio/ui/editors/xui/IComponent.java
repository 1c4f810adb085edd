/*
 * Contract for a designer component in the window designer. A component is bound to an XuiElement
 * and a WindowDesignPanel. It answers paint, repaint, remove and copy requests and checks if
 * removal and copy are allowed. It has hooks run before painting, after create, after adding a
 * child and around property sets. It controls property-panel item enablement, validates the
 * element and gives property defaults. CopyPasteManager refuses a copy when canCopy returns false.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.ui.editors.xui.designpanel.WindowDesignPanel;

import java.util.Map;

import org.eclipse.swt.widgets.Item;

public interface IComponent {
	public void setXuiElement(XuiElement element);
    
    public void setDesigner(WindowDesignPanel designer);
    
    public XuiElement getXuiElement();
	
	/**
	 * 执行公共工具栏动作
	 */
	public boolean executeCommonToolbarAction(String actionName, String parameters);
	
	/**
	 * 组件绘制后的一些公共操作
	 */
	public void paint();
	
	/**
	 * 删除某个element
	 */
	public void remove(XuiElement element);

	/**
	 * 是否可以删除
	 */
	public boolean canRemove(XuiElement element);

	/**
	 * 是否可以复制
	 */
	public boolean canCopy(XuiElement element);
	
	/**
	 * 将某个element绘制出来
	 */
	public void paint(XuiElement element, Map<String, Object> targetMap);

	/**
	 * 将某个element作为某个元素的子元素绘制出来
	 */
	public void paint(XuiElement element, XuiElement parent, Map<String, Object> targetMap);
	
	/**
	 * 绘制前要进行的一些操作
	 */
	public void paintBefore(XuiElement element);

	/**
	 * 局部更新组件
	 */
	public void repaint();
		
	/**
	 * 在创建后修改参数
	 */
	public void afterCreate(XuiElement element);

	/**
	 * 在添加子组件后修改参数
	 */
	public void afterAddChild(XuiElement element);

	/**
	 * 设置属性前，修改参数
	 */
	public boolean beforeSetProperty(String name, String value);

	/**
	 * 设置属性后，修改其他参数
	 */
	public void afterSetProperty(String name, String value);

	/**
	 * 初始化item的enalbed属性
	 */
	public void initItemEnabled(Item item);

	/**
	 * 根据属性是否可以修改，更改属性面板上的item
	 */
	public void setItemEnabled(Item item, boolean enabled);
	
	/**
	 * 校验组件属性
	 */
	public boolean validate(XuiElement element);

	/**
	 * 获取某个属性的默认值
	 */
	public String getPropDefalutValue(String propertyName);
}
