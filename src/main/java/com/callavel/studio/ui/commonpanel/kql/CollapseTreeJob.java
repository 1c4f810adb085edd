package com.callavel.studio.ui.commonpanel.kql;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.progress.UIJob;

	class CollapseTreeJob extends UIJob {
		final KSQLExpressionComposite$4 host;
			
		 CollapseTreeJob(KSQLExpressionComposite$4 o, String s)
	        {
	            super(s);
	            host=o;
	        }

		public IStatus runInUIThread(IProgressMonitor arg0) {
			 TreeItem ti = KSQLExpressionComposite.access$300(host.this$0).getItem(0);
		        TreeItem[] items = ti.getItems();
		        for (TreeItem item : items) {
		        	KSQLExpressionComposite.access$200(host.this$0).collapseToLevel(item.getData(), 1);
		        }

		        ti = KSQLExpressionComposite.access$300(host.this$0).getItem(1);
		        items = ti.getItems();
		        for (TreeItem item : items) {
		        	KSQLExpressionComposite.access$200(host.this$0).collapseToLevel(item.getData(), 1);
		        }
			return Status.OK_STATUS;
		}
	}
