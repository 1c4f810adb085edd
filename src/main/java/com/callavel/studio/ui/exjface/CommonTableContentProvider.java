/*
 * Turns a List input into viewer elements, dropping DataRecords whose isVisible is false and
 * passing entries of any other type through unchanged. Any non-List input, including null, yields
 * an empty array.
 */
package com.callavel.studio.ui.exjface;

import com.callavel.studio.data.DataRecord;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * 表格的内容提供类：输入为DataRecord列表，只显示可见的记录
 */
public class CommonTableContentProvider implements IStructuredContentProvider {

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List) {
			List result = new ArrayList();
			for (Object obj : (List) inputElement) {
				// Elements that are not DataRecords are always kept.
				if (!(obj instanceof DataRecord) || ((DataRecord) obj).isVisible())
					result.add(obj);
			}
			return result.toArray();
		}
		return new Object[0];
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
