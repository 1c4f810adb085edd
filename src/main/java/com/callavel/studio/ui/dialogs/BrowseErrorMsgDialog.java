/*
 * Shows an HTML string in an SWT Browser inside a resizable, maximizable dialog with a fixed
 * starting size of 600x500. The overridden createButton returns null, which leaves the default
 * button bar empty. initializeBounds then adds one close button with CANCEL_ID through the
 * superclass method, so pressing it closes the dialog with the Cancel code.
 */
package com.callavel.studio.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that shows an error message as HTML in a browser.
 */
public class BrowseErrorMsgDialog extends Dialog {
	Browser browser;
	String content = "";
	public static final int APPLY_ID = 101;

	public BrowseErrorMsgDialog(Shell parentShell, String content) {
		super(parentShell);
		this.content = content;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);

		comp.setLayout(new FillLayout());

		browser = new Browser(comp, SWT.NONE);
		// Removes only the exact lowercase text "charset=utf-8" from the markup before display;
		// any other spelling is left in place.
		content = content.replaceAll("charset=utf-8", "");
		browser.setText(content);
		return comp;
	}

	public void setContent(String content) {
		// Works only once createDialogArea has built the browser; unlike the constructor path,
		// this content is shown as is, without removing the charset text.
		browser.setText(content);
	}

	@Override
	protected int getShellStyle() {
		// Adds maximize and resize to the default dialog shell style.
		return super.getShellStyle() | SWT.MAX | SWT.RESIZE;
	}

	// Buttons are not created by the default button bar; only the close button is added
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		return null;
	}

	@Override
	protected void initializeBounds() {
		// Calls the superclass createButton to bypass the null-returning override, and does so
		// before super.initializeBounds so the button is counted when the shell is sized.
		super.createButton((Composite) this.getButtonBar(),
				IDialogConstants.CANCEL_ID, "关闭", false);
		super.initializeBounds();
	}

	@Override
	protected Point getInitialSize() {
		// Ignores the computed size and always returns 600x500.
		Point p = super.getInitialSize();
		p.x = 600;
		p.y = 500;
		return  p;
	}
}
