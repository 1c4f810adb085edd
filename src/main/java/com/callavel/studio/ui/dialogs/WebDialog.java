/*
 * Opens a URL in an embedded Chromium browser inside a JFace window whose title, size and modality
 * come from a parameter map. Dialogs with a pageId are kept in a static map so that closeDlg can
 * close one by id from elsewhere. close removes the entry, closes the window, then notifies and
 * drops every close listener.
 */
package com.callavel.studio.ui.dialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.symelin.browser.ChromeWindow;
import org.symelin.browser.Chromium;

/**
 * Web对话框<br/>
 * 
 *
 */
public class WebDialog extends Window {

	/**
	 * Static and shared by all dialogs; a second dialog with the same pageId replaces the first
	 * entry.
	 */
	private static Map<String, WebDialog> dialogsByPageId = new HashMap<String, WebDialog>();

	private String url;
	private String pageId;

	private String title = "编辑对话框";
	private int width = 800;
	private int height = 600;

	Chromium browser;

	List<WebDialogCloseListener> closeListeners = new ArrayList<WebDialogCloseListener>();

	public void addCloseListener(WebDialogCloseListener closeListener) {
		closeListeners.add(closeListener);
	}

	public void removeCloseListerner(WebDialogCloseListener closeListener) {
		closeListeners.remove(closeListener);
	}

	public void setUrl(String url) {
		// Only takes effect once createContents has created the browser.
		if (this.browser != null) {
			this.browser.setUrl(url);
		}
	}

	protected Point getInitialLocation(Point initialSize) {
		Point pt = super.getInitialLocation(initialSize);
		Rectangle clientArea = Display.getDefault().getClientArea();
		// Centers the window by the configured size; for example, a 1920x1080 client area and an
		// 800x600 dialog give (560, 240).
		pt.x = (clientArea.width - width) / 2;
		pt.y = (clientArea.height - height) / 2;
		return pt;
	}

	public WebDialog(Shell parentShell, String url, Map<String, ?> parames) {
		this(parentShell, url, parames, true);
	}

	/**
	 * @wbp.parser.constructor
	 */
	public WebDialog(Shell parentShell, String url, Map<String, ?> parames, Boolean modal) {
		super(parentShell);
		this.pageId = (String) parames.get("pageId");
		if (this.pageId != null && !this.pageId.equals("")) {
			dialogsByPageId.put(this.pageId, this);
		}
		if (url != null) {
			// Unless desktopUI is "false", appends $skin=desktop with "&" or "?". For example,
			// "p.w" becomes "p.w?$skin=desktop" and "p.w?a=1" becomes "p.w?a=1&$skin=desktop".
			if (!"false".equals(parames.get("desktopUI"))) {
				if (url.indexOf("?") != -1) {
					url += "&$skin=desktop";
				} else {
					url += "?$skin=desktop";
				}
			}
		} else {
			url = "about:blank";
		}
		this.url = url;
		// isResizable returns true here, so modal chooses between a modeless and an
		// application-modal style. The fixed-size style applies only to subclasses that override
		// isResizable.
		if (this.isResizable()) {
			if (!modal) {
				this.setShellStyle(SWT.MODELESS | SWT.BORDER | SWT.CLOSE | SWT.MAX | SWT.MIN | SWT.RESIZE | SWT.TITLE | getDefaultOrientation());// 非模态
			} else {
				this.setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.MAX | SWT.MIN | SWT.RESIZE | SWT.TITLE | getDefaultOrientation());// 模态
			}
		} else {
			this.setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.MIN | SWT.TITLE | getDefaultOrientation());
		}
		// With blocking on, open() returns only after the window closes.
		this.setBlockOnOpen(true);
		this.url = url;
		if (parames != null) {
			Object width = parames.get("width");
			if (width != null) {
				// Values are parsed from their string form, so a non-numeric width or height
				// throws NumberFormatException.
				this.width = Integer.parseInt(width.toString());
			}
			Object height = parames.get("height");
			if (height != null) {
				this.height = Integer.parseInt(height.toString());
			}
			String title = (String) parames.get("title");
			if (title != null) {
				this.title = title;
			}
		}
	}

	@Override
	protected Point getInitialSize() {
		return new Point(this.width, this.height);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(this.title);
	}

	@Override
	protected Control createContents(Composite parent) {
		parent.setLayout(new FillLayout());
		browser = ChromeWindow.loadUrl(parent, this.url);
		return parent;
	}

	public void okPressed() {
		this.setReturnCode(OK);
		this.close();
	}

	public void cancelPressed() {
		this.setReturnCode(CANCEL);
		this.close();
	}

	protected boolean isResizable() {
		return true;
	}

	public static void closeDlg(String pageId) {
		WebDialog dlg = WebDialog.dialogsByPageId.get(pageId);
		if (dlg != null) {
			dlg.close();
		}
	}

	@Override
	public boolean close() {
		WebDialog.dialogsByPageId.remove(this.pageId);
		// Listeners run after the window is closed, whatever super.close returned. They are then
		// cleared, so each registration fires at most once.
		boolean ret = super.close();
		for (WebDialogCloseListener listener : closeListeners) {
			listener.closed();
		}
		closeListeners.clear();
		return ret;
	}

}
