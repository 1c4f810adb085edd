/*
 * Job that, on the UI thread, widens the tree's second column to the width left after the first
 * column and an offset that depends on the vertical scrollbar, never going below 50 pixels.
 */
package com.callavel.ui.editors.process;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;

/**
 * 事件树大小变化后，让"事件值"列占满剩余的宽度
 */
class TreeResizeJob extends Job {
	final Tree tree;

	TreeResizeJob(Tree tree, String name) {
		super(name);
		this.tree = tree;
	}

	protected IStatus run(IProgressMonitor monitor) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// The tree may already be disposed by the time the job runs.
				if (tree.isDisposed()) {
					return;
				}
				int offsetSize = 4;
				if (tree.getVerticalBar().isVisible()) {
					GC gc = new GC(tree);
					offsetSize = 18 + 4 + gc.getFontMetrics().getHeight() - 12;
					gc.dispose();
				}
				// Example: with a tree width of 400, a first column of 200 and no vertical bar,
				// the result is 400 - 200 - 4 = 196.
				int valueWidth = tree.getSize().x - tree.getColumn(0).getWidth() - offsetSize;
				// 最小列宽度
				if (valueWidth < 50) {
					valueWidth = 50;
				}
				tree.getColumn(1).setWidth(valueWidth);
			}
		});
		return Status.OK_STATUS;
	}
}
