/*
 * Modal dialog that asks for a length as a number plus a unit and builds one string from the two.
 * A spinner and an editable unit combo sit in two equal panes of a sash form. Whenever either one
 * changes, its listener rebuilds returnValue as the spinner text followed by the combo text, so 12
 * with "px" gives "12px". Callers open the dialog, then read getReturnValue.
 */
package com.callavel.studio.ui.editors.xui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

import swing2swt.layout.BorderLayout;

public class WidthDlg extends Dialog {
	private Spinner valueSpinner;
	private Combo unitCombo;

	/**
	 * Stays empty until the spinner or the combo reports a change, and is not reset when the
	 * dialog is cancelled, so callers tell OK from Cancel by the open() return code.
	 */
	private String returnValue = "";

	/**
	 * Create the dialog
	 * 
	 * @param parentShell
	 */
	public WidthDlg(Shell parentShell) {
		super(parentShell);
		// Modal to the whole application, with a title bar and close box; no resize style is
		// given, so the shell keeps the size from getInitialSize.
		setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE | getDefaultOrientation());
	}

	/**
	 * Create contents of the dialog
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new BorderLayout(0, 0));

		SashForm sashForm = new SashForm(container, SWT.NONE);

		Composite composite = new Composite(sashForm, SWT.NONE);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);

		final Label label = new Label(composite, SWT.NONE);
		label.setText("值：");

		valueSpinner = new Spinner(composite, SWT.BORDER);
		valueSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		valueSpinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Both listeners build the same string, so the result always pairs the current
				// number with the current unit; the spinner starts at 0, so changing only the unit
				// to "em" gives "0em".
				returnValue = valueSpinner.getText() + unitCombo.getText();
			}
		});

		Composite composite_1 = new Composite(sashForm, SWT.NONE);
		final GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		composite_1.setLayout(gridLayout_1);

		final Label label_1 = new Label(composite_1, SWT.NONE);
		label_1.setText("单位：");

		unitCombo = new Combo(composite_1, SWT.NONE);
		// The combo is created without READ_ONLY, so a unit typed by the user outside this list is
		// copied into the result as typed.
		unitCombo.setItems(new String[] { "px", "em", "ex", "pt", "in", "pc", "mm", "cm" });
		unitCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		sashForm.setWeights(new int[] { 1, 1 });
		unitCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				returnValue = valueSpinner.getText() + unitCombo.getText();
			}
		});
		unitCombo.select(0);

		// "South" is the BorderLayout constraint that puts the separator below the sash form.
		new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData("South");

		return container;
	}

	/**
	 * Create contents of the button bar
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
				false);
	}

	/**
	 * Return the initial size of the dialog
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(338, 123);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("取值对话框");
	}

	public String getReturnValue() {
		return returnValue;
	}
}
