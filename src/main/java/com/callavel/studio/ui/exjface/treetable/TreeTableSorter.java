/*
 * Orders viewer elements by one field's compare method and swaps the arguments for descending
 * order. Choosing the same field again toggles the direction, while choosing a different field
 * resets to ascending.
 */
package com.callavel.studio.ui.exjface.treetable;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * @description ExJFace内核 - 自定义排序器。
 */
public class TreeTableSorter extends ViewerSorter {
	public static final int ASCENDING = 1;
	public static final int DESCENDING = -1;

	private IField sortField;
	private int sortDirection;

	public TreeTableSorter(IField field) {
		super();
		this.sortField = field;
		sortDirection = ASCENDING;
	}
	public void setSortField(IField field) {
		if (this.sortField == field) {
			// Re-choosing the current field (matched by identity, ==) multiplies the direction by
			// -1, so 1 becomes -1 and back again.
			sortDirection = sortDirection * -1;
		} else {
			sortDirection = ASCENDING;
			this.sortField = field;
		}
	}
	public IField getSortField() {
		return sortField;
	}
	public int getSortDirection() {
		return sortDirection;
	}
	public void setSortDirection(int direction) {
		sortDirection = direction;
	}
	@Override
	public int category(Object element) {
		return super.category(element);
	}
	public int compare(Viewer viewer, Object e1, Object e2) {
		// Any value other than ASCENDING, including one passed to setSortDirection, sorts
		// descending by swapping e1 and e2.
		if (sortDirection == ASCENDING) {
			return sortField.compare(e1, e2);
		} else {
			return sortField.compare(e2, e1);
		}
	}
	@Override
	public boolean isSorterProperty(Object element, String property) {
		return super.isSorterProperty(element, property);
	}
}
