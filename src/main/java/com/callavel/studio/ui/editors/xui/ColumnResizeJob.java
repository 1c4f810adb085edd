/*
 * Runs as a background job but does all widget work on the UI thread through syncExec, widening
 * the tree's second column to fill whatever width the first column and the vertical scrollbar
 * leave free.
 */
package com.callavel.studio.ui.editors.xui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

class ColumnResizeJob extends Job {
	final ColumnTableHolder host;

	ColumnResizeJob(ColumnTableHolder host, String name) {
		super(name);
		this.host = host;
	}

	protected IStatus run(IProgressMonitor monitor) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				int scrollWidth = 4;
				if (host.tree.getVerticalBar().isVisible()) {
					GC gc = new GC(host.tree);
					try {
						scrollWidth = 22 + gc.getFontMetrics().getHeight() - 12;
					} finally {
						gc.dispose();
					}
				}
				// Example: tree 400 wide, column 0 at 150, no scrollbar gives 400-150-4 = 246;
				// with the bar visible and font height 15, scrollWidth is 25 and the result is
				// 225.
				int autoResizeWidth = host.tree.getSize().x
					- host.tree.getColumn(0).getWidth() - scrollWidth;
				// the second column never gets narrower than 50 pixels
				if (autoResizeWidth < 50) {
					autoResizeWidth = 50;
				}
				host.tree.getColumn(1).setWidth(autoResizeWidth);
			}
		});
		return Status.OK_STATUS;
	}
}
