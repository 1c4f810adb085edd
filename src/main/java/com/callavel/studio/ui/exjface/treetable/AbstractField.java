/*
 * Default column behaviour for a tree table field: no image, an empty header, a width of 100, the
 * element's toString as its cell value, and sorting by comparing those strings.
 */
package com.callavel.studio.ui.exjface.treetable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * @description ExJFace内核 - 抽象字段定义。
 */
public abstract class AbstractField implements IField {
	public Image getImage(Object element) {
		return null;
	}
	public String getColumnHeaderText() {
		return "";
	}
	public int getPreferredWidth() {
		return 100;
	}
	public String getValue(Object element) {
		return element.toString();
	}
	/**
	 * A null element or null value counts as equal (0). Values compare as text, so "10" sorts
	 * before "9".
	 */
	public int compare(Object e1, Object e2) {
		if ((e1 == null) || (e2 == null)) {
			return 0;
		}
		if ((getValue(e1) != null) && (getValue(e2) != null)) {
			return getValue(e1).compareTo(getValue(e2));
		} else {
			return 0;
		}
	}
	public int getDefaultDirection() {
		return SWT.NONE;
	}
}
