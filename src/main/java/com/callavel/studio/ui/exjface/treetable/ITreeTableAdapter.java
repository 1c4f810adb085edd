package com.callavel.studio.ui.exjface.treetable;

import org.eclipse.swt.graphics.Color;

/**
 * @description ExJFace内核 - 数据对象适配器接口。
 */
public interface ITreeTableAdapter {
	/**
	 * 获取数据子节点。
	 * 
	 * @param object
	 * @return
	 */
	Object[] getChildren(Object object);
	/**
	 * 获取数据父节点。
	 * 
	 * @param object
	 * @return
	 */
	Object getParent(Object object);
	/**
	 * 获取数据节点背景色。
	 * 
	 * @param object
	 * @return
	 */
	Color getBackgroundColor(Object object);
}
