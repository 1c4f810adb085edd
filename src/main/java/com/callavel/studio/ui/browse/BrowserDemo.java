/*
 * Runs a standalone SWT window that fills itself with a Mozilla-engine Browser showing a web page,
 * then spins the display event loop until the window is closed.
 */
package com.callavel.studio.ui.browse;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

public class BrowserDemo extends Shell {

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		Display display = Display.getDefault();
		BrowserDemo shell = new BrowserDemo(display, SWT.SHELL_TRIM);
		shell.setMaximized(true);
		shell.setLayout(new FillLayout());
		Menu menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);

		// This property is set before the Browser is created because the Mozilla engine reads the
		// path when it starts; slashes are turned into backslashes.
		System.setProperty("org.eclipse.swt.browser.XULRunnerPath", "E:/x5runtime/x5Dev/xulrunner".replace("/", "\\"));
		Browser browser = new Browser(shell, SWT.MOZILLA);
		browser.setUrl("http://www.baidu.com");

		shell.layout();
		shell.open();
		shell.layout();
		// This is the standard SWT loop: it dispatches pending events, sleeps when there are none,
		// and exits once the shell is disposed.
		while (shell != null && !shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Create the shell.
	 */
	public BrowserDemo(Display display, int style) {
		super(display, style);
		createContents();
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("\u5982\u4f55\u5728Java\u4e2d\u8bbf\u95eeExcel\uff1fhttp://blog.example/demo");
		setMaximized(true);

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
