/*
 * Toolbar delegate that opens the mobile emulator on a page of the local UI server at port 4400
 * under the configured context path. It uses the demo index page in open-source mode and the
 * portal login page otherwise, both with the same ripple query parameter.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.emulator.EmulatorManager;
import com.callavel.studio.util.StudioConfig;

import org.eclipse.debug.core.Launch;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class StartMobileEmulator implements IWorkbenchWindowActionDelegate {
	static Launch launch = null;

	public void dispose() {
		
	}

	public void init(IWorkbenchWindow window) {
	}

	public void run(IAction window) {

		String url = "http://localhost:4400/"+StudioConfig.getUIServerContextPath()+"/$v/UI2/portal/login.w?enableripple=cordova-3.0.0";
		if (StudioConfig.isOpenSourceMode()) {
			url = "http://localhost:4400/"+StudioConfig.getUIServerContextPath()+"/$v/UI2/demo/index.w?enableripple=cordova-3.0.0";
		}
		EmulatorManager.open(url);
	}
	
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
