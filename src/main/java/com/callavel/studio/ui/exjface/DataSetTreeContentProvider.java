/*
 * Supplies a JFace tree viewer with DataRecord nodes, leaving out any record whose isVisible is
 * false, both among the roots taken from a List input and among each record's children.
 * hasChildren counts every child, hidden ones included, so a node whose children are all hidden
 * still reports children yet expands to nothing. getParent always returns null.
 */
package com.callavel.studio.ui.exjface;

import com.callavel.studio.data.DataRecord;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class DataSetTreeContentProvider implements ITreeContentProvider {
	public void dispose() {
	}


	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Object[] getChildren(Object parentElement) {
		DataRecord parent = (DataRecord) parentElement;
		List children = parent.getChildList();
		List result = new ArrayList();
		for (Object obj : children) {
			DataRecord dataRecord = (DataRecord) obj;
			if(dataRecord.isVisible())
				result.add(dataRecord);
		}
		return result.toArray();
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		return ((DataRecord) element).getChildList().size() > 0;
	}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List) {
			List list = (List) inputElement;
			List result = new ArrayList();
			for (Object obj : list) {
				DataRecord dataRecord = (DataRecord) obj;
				if(dataRecord.isVisible())
					result.add(dataRecord);
			}
			return result.toArray();
		}
		// Any input that is not a List, including null, gives an empty tree.
		return new Object[0];
	}
}
