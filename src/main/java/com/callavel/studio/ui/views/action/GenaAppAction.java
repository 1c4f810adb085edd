/*
 * Workbench window action delegate whose run opens a 640x480 WebDialog for app package generation.
 * The dialog loads the configured app URL with the page id and the embedded Jetty UI server port
 * and server port appended as query parameters. The other lifecycle methods have empty bodies.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.jetty.embedded.JettyServer;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.dialogs.WebDialog;
import com.callavel.studio.util.StudioConfig;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.Launch;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 打开生成app包的对话框
 */
public class GenaAppAction implements IWorkbenchWindowActionDelegate {
	
	static Launch launch = null;
	

	@Override
	public void dispose() {
		
	}

	@Override
	public void init(IWorkbenchWindow window) {
		
	}

	@Override
	public void run(IAction action) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", "生成app包");
		params.put("width", "640");
		params.put("height", "480");
		params.put("pageId", "genaAppDlg");
		// With base URL U, a UI server port of 8081 and a port of 8080, the dialog loads
		// "U?pageId=genaAppDlg&UIServerPort=8081&port=8080".
		new WebDialog(StudioPlugin2.getShell(), StudioConfig.getGenaAppUrl()+"?pageId=genaAppDlg&UIServerPort="+JettyServer.getUIServerPort()+"&port="+JettyServer.getPort(), params, true).open();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		
	}

}
