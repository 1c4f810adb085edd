/*
 * Runs the page's difference computation on the UI thread; on any exception it logs it, shows an
 * error dialog and sets the page's error flag.
 */
package com.callavel.studio.createphysicaltable.wizard;

import com.callavel.studio.util.LogUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.progress.UIJob;

class BuildXmlJob extends UIJob {
	final DiffButtonListener listener;

	BuildXmlJob(DiffButtonListener listener, String name) {
		super(name);
		this.listener = listener;
	}

	public IStatus runInUIThread(IProgressMonitor monitor) {
		try {
			listener.page.computeDiffs();
		} catch (Exception e) {
			LogUtil.error("生成数据库表：获取数据库表信息失败，请检查数据源配置。", e);
			MessageDialog.openError(listener.page.getShell(), "错误", "获取数据库表信息失败，请检查数据源配置。\n错误信息：\n" + e.getMessage() + "");
			listener.page.hasError = true;
		}
		// Set after either outcome; the returned status is always OK, so a failure is signalled
		// only through hasError.
		listener.page.jobDone = true;
		return Status.OK_STATUS;
	}
}
