/*
 * Tree-table adapter that treats every object as a parentless leaf with no background color,
 * returning an empty children array, a null parent and a null color.
 */
package com.callavel.studio.ui.exjface.treetable;

import org.eclipse.swt.graphics.Color;

/**
 * @description ExJFace内核 - 默认数据对象适配器：没有子节点、父节点和背景色。
 */
public class DefaultTreeTableAdapter implements ITreeTableAdapter {
	public Object[] getChildren(Object object) {
		return new Object[0];
	}
	public Object getParent(Object object) {
		return null;
	}
	public Color getBackgroundColor(Object object) {
		return null;
	}
}
