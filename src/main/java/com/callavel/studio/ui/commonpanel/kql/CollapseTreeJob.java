/*
 * Collapses the children of the tree's first two top-level items through the viewer, running on
 * the UI thread as a UIJob so it may touch SWT widgets.
 */
package com.callavel.studio.ui.commonpanel.kql;

import com.callavel.studio.ui.exjface.DataSetTreeViewer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.progress.UIJob;

	class CollapseTreeJob extends UIJob {
		final DataSetTreeViewer viewer;
			
		 CollapseTreeJob(DataSetTreeViewer o, String s)
	        {
	            super(s);
	            viewer=o;
	        }

		/**
		 * Expects at least two top-level items; each child is collapsed by its data element, one
		 * level deep, while items 0 and 1 stay as they are.
		 */
		public IStatus runInUIThread(IProgressMonitor arg0) {
			 TreeItem ti = viewer.getTree().getItem(0);
		        TreeItem[] items = ti.getItems();
		        for (TreeItem item : items) {
		        	viewer.collapseToLevel(item.getData(), 1);
		        }

		        ti = viewer.getTree().getItem(1);
		        items = ti.getItems();
		        for (TreeItem item : items) {
		        	viewer.collapseToLevel(item.getData(), 1);
		        }
			return Status.OK_STATUS;
		}
	}
