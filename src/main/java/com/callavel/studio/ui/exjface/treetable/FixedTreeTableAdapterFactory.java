/*
 * Adapter factory that ignores the object it is given and returns the one adapter passed in at
 * construction, so every node shares it.
 */
package com.callavel.studio.ui.exjface.treetable;

/**
 * @description ExJFace内核 - 固定TreeTable适配器工厂实现,对所有对象返回同一个适配器。
 */
public class FixedTreeTableAdapterFactory implements ITreeTableAdapterFactory {
	private ITreeTableAdapter adapter;

	public FixedTreeTableAdapterFactory(ITreeTableAdapter adapter) {
		this.adapter = adapter;
	}
	public ITreeTableAdapter getAdapter(Object object) {
		return adapter;
	}
}
