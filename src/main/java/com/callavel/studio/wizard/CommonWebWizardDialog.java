/*
 * Shows a web page in a modal SWT window built on the JFace Window class. The static openDialog
 * creates an instance, stores it in a shared static field and opens it, and closeDialog closes
 * whichever instance is stored and clears the field. The constructor sets the size, the shell
 * style and the URL. JFace then calls configureShell, getInitialSize and createContents, which
 * fills the window with a browser that loads the URL.
 */
package com.callavel.studio.wizard;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.symelin.browser.ChromeWindow;

public class CommonWebWizardDialog extends Window {

	private String url ;
	private String title;
	private Integer width=1000;
	private Integer height=640;
	/**
	 * Only one dialog is tracked, and each openDialog call replaces the stored reference.
	 */
	static CommonWebWizardDialog dialog;
	
	public static void openDialog(Shell shell,String url,String title,Integer width,Integer height){
		dialog = new CommonWebWizardDialog(shell, url,title,width,height);
		// Because setBlockOnOpen(true) is set, open() returns only after the window closes, so
		// openDialog blocks its caller.
		dialog.open();
	}
	public static void closeDialog(){
		if(dialog!=null){
			dialog.close();
		}
		dialog = null;
	}
	
	private CommonWebWizardDialog(Shell parentShell,String url,String title,Integer width,Integer height) {
		super(parentShell);
		this.title = title;
		if(width!=null){
			this.width = width;
		}
		if(height!=null){
			this.height = height;
		}
		
		if (isResizable()) {
			setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.CLOSE | SWT.MAX
					| SWT.BORDER | SWT.APPLICATION_MODAL
					| getDefaultOrientation());
		} else {
			setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL
					| getDefaultOrientation());
		}
		setBlockOnOpen(true);
		// The url must not be null, and backslashes become forward slashes, so "C:\a\b.html"
		// becomes "C:/a/b.html".
		this.url = url.replace("\\", "/");
	}

	@Override
	protected Point getInitialSize() {
	    return new Point(width, height);
	}	

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createContents(Composite parent) {
		parent.setLayout(new FillLayout());
		init(parent,url);
		return parent;
	}
	
	public void init(Composite client,String url){
		ChromeWindow.loadUrl(client, url);
	}
	
	public String toHex(int r, int g, int b) {
		return "#" + formatHexByte(r) + formatHexByte(g) + formatHexByte(b);
	}

	private String formatHexByte(int b) {
		// Masking keeps the low 8 bits, so 10 gives "a", which is padded to "0A", and 300 gives
		// "2C".
		StringBuilder builder = new StringBuilder(Integer.toHexString(b & 0xff));
		while (builder.length() < 2) {
			builder.insert(0, "0");
		}
		return builder.toString().toUpperCase();
	}	

	protected boolean isResizable() {
		return true;
	}

	@Override
	public boolean close() {
		return super.close();
	}	
	
}
