/*
 * Shows a small modal dialog with an SWT calendar and, when showTime is set, a time field beneath
 * it. okPressed formats the chosen values into a string before closing, and getValue hands that
 * string to the caller. The layout and the default size depend on showTime.
 */
package com.callavel.studio.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

import swing2swt.layout.BorderLayout;

public class DateTimePicker extends Dialog {
	private Point initialSize;
	private String title = "日期选择";
	private DateTime datePicker;
	/**
	 * Stays null unless showTime is set; okPressed checks this to decide whether to add a time
	 * part.
	 */
	DateTime timePicker;
	private String value;
	private boolean showTime;

	public DateTimePicker(Shell parentShell) {
		super(parentShell);
	}

	public DateTimePicker(Shell parentShell, boolean showTime) {
		super(parentShell);
		this.showTime = showTime;
	}

	@Override
	public void okPressed() {
		// SWT months are zero-based, hence the +1; no part is zero-padded, so day 5 of month index
		// 2 gives "...-3-5".
		value = datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getDay();
		if (timePicker != null) {
			// The time is added after one space as hours:minutes:seconds, also unpadded.
			value += " " + timePicker.getHours() + ":" + timePicker.getMinutes() + ":" + timePicker.getSeconds();
		}
		super.okPressed();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new BorderLayout(0, 0));

		datePicker = new DateTime(container, SWT.BORDER | SWT.CALENDAR);
		datePicker.setLayoutData(BorderLayout.CENTER);

		if (showTime) {
			timePicker = new DateTime(container, SWT.BORDER | SWT.TIME | SWT.SHORT);
			timePicker.setLayoutData(BorderLayout.SOUTH);
			// Gives the time field the shell's background color.
			timePicker.setBackground(getShell().getBackground());
		}
		return container;
	}

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// The default width is 276; the height is 240 with the time row and 210 without it.
		if (initialSize != null)
			return initialSize;
		else
			return new Point(276, showTime ? 240 : 210);
	}

	/**
	 * Stays null until OK is pressed, and stays null when the dialog is cancelled.
	 */
	public String getValue() {
		return value;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
	}

	public void setInitialSize(int x, int y) {
		this.initialSize = new Point(x, y);
	}

	@Override
	protected boolean isResizable() {
		// The dialog cannot be resized, so the size from getInitialSize is kept.
		return false;
	}
}
