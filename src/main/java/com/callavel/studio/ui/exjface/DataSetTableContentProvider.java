/*
 * Feeds lists of DataRecord to JFace table and tree viewers and leaves out records whose
 * isVisible() is false. getElements filters the root list, and getChildren filters a record's
 * children unless that record always displays them. hasChildren counts all children, visible or
 * not, and getParent always returns null.
 */
package com.callavel.studio.ui.exjface;

import com.callavel.studio.data.DataRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * 内容提供类，处理DataSet的显示
 *
 */
public class DataSetTableContentProvider implements IStructuredContentProvider, ITreeContentProvider {

	public DataSetTableContentProvider() {
		
	}

	/**
	 * Any input that is not a List produces an empty array rather than an error.
	 */
	public Object[] getElements(Object arg0) {
		if (arg0 instanceof List) {
			List<DataRecord> dataList = (List<DataRecord>) arg0;
			List<DataRecord> visibleList = new ArrayList<DataRecord>();
			for (Iterator iterator = dataList.iterator(); iterator.hasNext();) {
				DataRecord dataRecord = (DataRecord) iterator.next();
				if (dataRecord.isVisible()) {
					visibleList.add(dataRecord);
				}
			}
			return visibleList.toArray();
		}
		return new Object[0];
	}

	public void dispose() {

	}

	public void inputChanged(Viewer arg0, Object arg1, Object arg2) {

	}
	
	public Object[] getChildren(Object parentElement) {
		// The element must be a DataRecord; anything else throws a ClassCastException.
		DataRecord record = (DataRecord) parentElement;
		List<DataRecord> childList = record.getChildList();
		List<DataRecord> visibleChildList = new ArrayList<DataRecord>();
		for (Iterator iterator = childList.iterator(); iterator.hasNext();) {
			 DataRecord dataRecord = (DataRecord) iterator.next();
			 if(record.isAlwaysDisplayChild()){
				 System.out.println(record.isAlwaysDisplayChild());
			 }
			 // If the parent always displays its children, every child is kept whatever its
			 // visibility.
			 if (!record.isAlwaysDisplayChild() && !dataRecord.isVisible()) {
				 //不是一直显示子节点，并且子节点不可见
				continue;
			}
			visibleChildList.add(dataRecord);
		}
		return visibleChildList.toArray();
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		DataRecord record = (DataRecord) element;
		List<DataRecord> childList =  record.getChildList();
		// Hidden children are counted here too, unlike in getChildren.
		return childList.size()>0;
	}

	

}
