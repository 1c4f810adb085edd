/*
 * Maps each column index to the field at the same position in the fields array. Column order
 * therefore follows the array, and each cell's text and image come from that field.
 */
package com.callavel.studio.ui.exjface.treetable;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * @description ExJFace内核 - 标签提供器。
 */
public class TreeTableLabelProvider extends LabelProvider implements ITableLabelProvider {
	private IField[] fields;

	public TreeTableLabelProvider(IField[] fields) {
		this.fields = fields;
	}
	public Image getColumnImage(Object element, int columnIndex) {
		if ((element == null) || (fields == null)) {
			return null;
		}
		// An out-of-range index gives no image instead of an exception. For example, column 3 with
		// three fields returns null.
		if (columnIndex < 0 || columnIndex >= fields.length) {
			return null;
		}
		if (fields[columnIndex] != null) {
			return fields[columnIndex].getImage(element);
		}
		return null;
	}
	public String getColumnText(Object element, int columnIndex) {
		if ((element == null) || (fields == null)) {
			return "";
		}
		// Same guards as for images, but an empty string is returned so the cell shows blank.
		if ((columnIndex < 0) || (columnIndex >= fields.length)) {
			return "";
		}
		if (fields[columnIndex] != null) {
			return fields[columnIndex].getValue(element);
		}
		return "";
	}
}
