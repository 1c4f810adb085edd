/*
 * Opens a modal, resizable SWT window that shows an embedded browser page for creating a new file.
 * openDialog keeps the one current window in a static field so that closeDialog can close it from
 * elsewhere. Because open blocks, openDialog returns only after the window closes. createContents
 * loads the template index page, adding the embedded Jetty port and the target path to its URL.
 */
package com.callavel.studio.wizard;

import com.callavel.jetty.embedded.JettyServer;
import com.callavel.studio.util.StudioConfig;
import com.callavel.studio.wizard.actions.CommonWebMenuAction;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.symelin.browser.ChromeWindow;

public class NewWFileWizardDialog extends Window {
	/**
	 * openDialog overwrites this field and closeDialog clears it.
	 */
	static NewWFileWizardDialog dialog;
	private String title;
    private String targetPath = null;
	private NewWFileWizardDialog(Shell parentShell,String targetPath, String title) {
		super(parentShell);
		this.title = title;
		if (isResizable()) {
			setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.TITLE
					| SWT.BORDER | SWT.APPLICATION_MODAL
					| getDefaultOrientation());
		} else {
			setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL
					| getDefaultOrientation());
		}
		setBlockOnOpen(true);
        // A null targetPath throws NullPointerException here. Backslashes become slashes, so
        // C:\a\b is sent as C:/a/b.
        this.targetPath = targetPath.replace("\\", "/");
	}

	public static void openDialog(Shell parentShell, String targetPath, String title) {
		dialog = new NewWFileWizardDialog(parentShell,targetPath, title);
		dialog.open();
	}

	public static void closeDialog() {
		if (dialog != null) 
			dialog.close();
		dialog = null;
	}

	protected Point getInitialSize() {
		return new Point(1000, 640);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createContents(Composite parent) {
		parent.setLayout(new FillLayout());
		
		init(parent, StudioConfig.getTemplateIndexPageUrl());
		
		return parent;
	}

	public void init(Composite comp, String urls) {
		ChromeWindow.loadUrl(comp,urls + (urls.contains("?") ? "&" : "?")+"type=newW&port=" + JettyServer.getPort()+"&targetPath="+CommonWebMenuAction.encodeParam(this.targetPath));
	}

	public String toHex(int r, int g, int b) {
		return "#" + hexByte(r) + hexByte(g) + hexByte(b);
	}

	private String hexByte(int b) {
		// Masking keeps the low 8 bits, so 300 gives 2C, and 5 is padded to 05.
		StringBuilder s = new StringBuilder(Integer.toHexString(b & 0xFF));
		while (s.length() < 2) {
			s.insert(0, "0");
		}
		return s.toString().toUpperCase();
	}

	/**
	 * Overrides method in Window.
	 * 
	 * @return boolean True if resizing is enable
	 */
	protected boolean isResizable() {
		return true;
	}

	@Override
	public boolean close() {
		return super.close();
	}
}
