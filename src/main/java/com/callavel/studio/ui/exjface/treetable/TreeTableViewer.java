/*
 * Tree viewer that builds one column per IField, installs content and label providers from the
 * fields and the adapter factory, and applies the first field that has a default sort direction.
 * Clicking a header creates the shared TreeTableSorter on first use, or retargets it to that field
 * afterwards. It then updates the tree's sort indicator and refreshes.
 */
package com.callavel.studio.ui.exjface.treetable;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * @description ExJFace内核 - TreeTable查看器：按字段定义建列，点击列头按该列排序。
 */
public class TreeTableViewer extends TreeViewer {
	private IField[] fields;
	private TreeTableSorter sorter;

	public TreeTableViewer(Tree tree, IField[] fields, ITreeTableAdapterFactory adapterFactory) {
		super(tree);
		this.fields = fields;
		createColumns();
		setContentProvider(new TreeTableContentProvider(adapterFactory));
		setLabelProvider(new TreeTableLabelProvider(fields));
		// 按字段的默认排序方式排序
		for (int i = 0; i < fields.length; i++) {
			// Only the first field whose default is not SWT.NONE is used. SWT.DOWN maps to
			// descending and any other value to ascending.
			int direction = fields[i].getDefaultDirection();
			if (direction != SWT.NONE) {
				sorter = new TreeTableSorter(fields[i]);
				sorter.setSortDirection(direction == SWT.DOWN ? TreeTableSorter.DESCENDING : TreeTableSorter.ASCENDING);
				// Column i belongs to field i because createColumns already ran in field order.
				tree.setSortColumn(tree.getColumn(i));
				tree.setSortDirection(direction);
				setSorter(sorter);
				break;
			}
		}
	}

	private void createColumns() {
		final Tree tree = getTree();
		for (int i = 0; i < fields.length; i++) {
			final IField field = fields[i];
			final TreeColumn column = new TreeColumn(tree, SWT.LEFT);
			column.setText(field.getColumnHeaderText());
			column.setWidth(field.getPreferredWidth());
			column.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (sorter == null) {
						sorter = new TreeTableSorter(field);
						setSorter(sorter);
					} else {
						sorter.setSortField(field);
					}
					tree.setSortColumn(column);
					// The header arrow follows whatever direction the sorter reports after the
					// click has been applied.
					tree.setSortDirection(sorter.getSortDirection() == TreeTableSorter.ASCENDING ? SWT.UP : SWT.DOWN);
					refresh();
				}
			});
		}
	}

	public void setTableInput(Object[] input) {
		setInput(input);
		// Every node is expanded after a new input is set, so all rows are visible at once.
		expandAll();
	}
}
