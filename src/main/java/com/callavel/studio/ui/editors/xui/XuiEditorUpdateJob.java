/*
 * UI-thread job that, when run, calls XuiEditorPart.access$600 with the owner and false, then
 * always returns OK status.
 */
package com.callavel.studio.ui.editors.xui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.UIJob;

class XuiEditorUpdateJob extends UIJob {
	XuiEditorUpdateJob(XuiEditorPart owner, String name) {
		super(name);
		this.owner = owner;
	}

	public IStatus runInUIThread(IProgressMonitor monitor) {
		XuiEditorPart.access$600(owner, false);
		return Status.OK_STATUS;
	}
	
	final XuiEditorPart owner;
}
