/*
 * Background job that widens the second column of a tree to fill the width left after the first
 * column and a small scroll-bar allowance, keeping it at least 50 pixels wide.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;

class ResizeColumnJob extends Job {
    final Tree table;

    ResizeColumnJob(Tree table, String name) {
        super(name);
        this.table = table;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // Job.run executes off the UI thread, so the widget reads and the resize go through
        // syncExec, which blocks until the display thread has run them.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                int size = 4;
                if (table.getVerticalBar().isVisible()) {
                    GC gc = new GC(table);
                    FontMetrics fm = gc.getFontMetrics();
                    size = fm.getHeight()  + 22 - 12;
                    gc.dispose();
                }
                // E.g. tree 400 wide, column 0 at 150, no vertical bar: 400 - 150 - 4 = 246;
                // anything under 50 is raised to 50.
                int width = table.getSize().x - table.getColumn(0).getWidth() - size;
                if (width < 50) width = 50;//最小列宽度
                table.getColumn(1).setWidth(width);
            }
        });

        return Status.OK_STATUS;
    }
}
