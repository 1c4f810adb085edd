/*
 * Feeds the tree viewer. ArrayContentProvider turns the input array into top-level elements, while
 * children and parents come from the adapter the factory returns for each node.
 */
package com.callavel.studio.ui.exjface.treetable;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * @description ExJFace内核 - 内容提供器实现。
 */
public class TreeTableContentProvider extends ArrayContentProvider implements ITreeContentProvider {
	private ITreeTableAdapterFactory adapterFactory;

	public TreeTableContentProvider(ITreeTableAdapterFactory adapterFactory) {
		this.adapterFactory = adapterFactory;
	}
	public Object[] getChildren(Object parent) {
		ITreeTableAdapter adapter = this.adapterFactory.getAdapter(parent);
		return adapter.getChildren(parent);
	}
	public Object getParent(Object element) {
		ITreeTableAdapter adapter = this.adapterFactory.getAdapter(element);
		return adapter.getParent(element);
	}
	public boolean hasChildren(Object parent) {
		// Fetches the whole child array just to test for emptiness, so adapters must return an
		// empty array, not null, for leaves.
		return getChildren(parent).length > 0;
	}
}
