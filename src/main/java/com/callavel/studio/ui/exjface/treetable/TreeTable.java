/*
 * Builds a borderless ViewForm that fills its grid cell and puts a Tree with headers and lines
 * inside it. It then wraps that tree in a TreeTableViewer driven by the given fields and adapter
 * factory. setInput hands rows to the viewer and then colours each top-level item with the
 * background its adapter reports.
 */
package com.callavel.studio.ui.exjface.treetable;

import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TreeTable {
	protected Composite parent;
	protected Tree tree;
	protected TreeTableViewer treeViewer;

	protected ViewForm form;

	private ITreeTableAdapterFactory adapterFactory;

	public TreeTable(Composite parent, int style, IField[] fields, ITreeTableAdapterFactory adapterFactory) {
		this.parent = parent;
		// createForm must run first because it assigns tree, which the viewer constructor below
		// needs.
		createForm(parent, style);
		this.treeViewer = new TreeTableViewer(tree, fields, adapterFactory);
		this.adapterFactory = adapterFactory;
		// Making the tree the form's content lets the ViewForm size it to fill the form.
		form.setContent(tree);
	}

	private void createForm(Composite parent, int style) {
		form = new ViewForm(parent, style);
		form.setLayout(new FillLayout());
		form.setBorderVisible(false);
		form.marginHeight = 0;
		form.marginWidth = 0;
		
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		form.setLayoutData(gridData);
		createTree(form, style);
	}

	private void createTree(Composite parent, int style) {
		this.tree = new Tree(parent, style);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		tree.setEnabled(true);

		TableLayout layout = new TableLayout();
		tree.setLayout(layout);
	}

	public void setInput(Object[] input) {
		if (treeViewer != null) {
			treeViewer.setTableInput(input);
			// Colours are applied after the input is set so that the top-level TreeItems exist.
			// Nested items are not coloured.
			applyBackgroundColors();
		}
	}

	// 按适配器提供的背景色设置顶层节点的背景
	private void applyBackgroundColors() {
		if (adapterFactory == null) {
			return;
		}
		TreeItem[] items = getTree().getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem item = items[i];
			ITreeTableAdapter adapter = adapterFactory.getAdapter(item.getData());
			Color backgroundColor = adapter.getBackgroundColor(item.getData());
			// A null colour leaves the item at the tree's default background.
			if (backgroundColor != null) {
				item.setBackground(backgroundColor);
			}
		}
	}

	public Tree getTree() {
		return tree;
	}
	public TreeTableViewer getTreeViewer() {
		return treeViewer;
	}
}
