/*
 * Contract for looking up the adapter that describes a given node.
 */
package com.callavel.studio.ui.exjface.treetable;

/**
 * @description ExJFace内核 - 数据对象适配器工厂接口。
 */
public interface ITreeTableAdapterFactory {
	ITreeTableAdapter getAdapter(Object object);
}
