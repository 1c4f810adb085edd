package com.callavel.studio.ui.editors;

import com.callavel.studio.ui.editors.xui.PropertyItem;

/**
 * 数据模型接口
 */
public interface IDataModel {

	/**
	 * 获取当前页面操作管理器
	 * 
	 * @return
	 */
	public IUndoManager getUndoManager();

	/**
	 * 设置Element元素属性
	 * 
	 * @param elem
	 * @param item
	 * @param value
	 */
	public void setPropertyValue(IDesignerElement elem, PropertyItem item, String value);
	
	public void setPropertyValue(IDesignerElement elem, String propertyName, String value);
	

	/**
	 * 取得Element属性值
	 * 
	 * @param elem
	 * @param propName
	 * @return
	 */
	public String getPropertyValue(IDesignerElement elem, String propName);

	/**
	 * 元素项配置
	 * 
	 * @return
	 */
	public IDesignerConfig getConfig();
}
