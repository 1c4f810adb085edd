/*
 * Shows a modal dialog for choosing a spacing value, either a number plus a length unit such as px
 * or em, or a percentage. Modify listeners on both spinners and the unit combo rebuild returnValue
 * on each edit. The percent checkbox switches which controls are enabled and rebuilds the value
 * from the active pair. Callers read the result through getReturnValue, which holds the last
 * composed text.
 */
package com.callavel.studio.ui.editors.xui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

import swing2swt.layout.BorderLayout;

/**
 * 间距数值选择对话框
 */
public class ValueDlg extends Dialog {
	/**
	 * Set only by the checkbox listener; true while percent mode is active.
	 */
	private boolean percentSelected = false;
	
	private Spinner percentSpinner;
	private Spinner valueSpinner;
	private Combo unitCombo;
	/**
	 * Starts empty and afterwards always holds the full value text, e.g. "12em" or "50%".
	 */
	private String returnValue = "";

	public ValueDlg(Shell parentShell) {
		super(parentShell);
		// The style has no SWT.RESIZE, so the dialog keeps its initial size, and APPLICATION_MODAL
		// blocks the application's other windows while it is open.
		setShellStyle(SWT.TITLE | SWT.APPLICATION_MODAL | SWT.BORDER
				| SWT.CLOSE | getDefaultOrientation());
	}

	/**
	 * 在此对话框中增加控件
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		container.setLayout(new BorderLayout(0, 0));
		Composite composite = new Composite(container, SWT.NONE);

		GridLayout gl_composite = new GridLayout();
		composite.setLayout(gl_composite);
		
		SashForm sashForm = new SashForm(composite, SWT.NONE);
		GridData gd_sashForm = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		sashForm.setLayoutData(gd_sashForm);
		
		Composite composite_1 = new Composite(sashForm, SWT.NONE);
		GridLayout gl_composite_1 = new GridLayout();
		gl_composite_1.numColumns = 2;
		composite_1.setLayout(gl_composite_1);
		
		Label label = new Label(composite_1, SWT.NONE);
		label.setText("值：");
		
		valueSpinner = new Spinner(composite_1, SWT.BORDER);
		valueSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		valueSpinner.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent arg0) {
				// Reads unitCombo, which is created further down, so this relies on no value
				// change firing before the combo exists; a spinner at 12 with "em" gives "12em".
				returnValue = valueSpinner.getText()+unitCombo.getText();
			}
		});
		
		Composite composite_2 = new Composite(sashForm, SWT.NONE);
		GridLayout gl_composite_2 = new GridLayout();
		gl_composite_2.numColumns = 2;
		composite_2.setLayout(gl_composite_2);
		
		Label label_1 = new Label(composite_2, SWT.NONE);
		label_1.setText("单位：");
		
		unitCombo = new Combo(composite_2, SWT.NONE);
		unitCombo.setItems(new String[] {"px", "em", "ex", "pt", "in", "pc", "mm", "cm"});
		GridData gd_combo = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		unitCombo.setLayoutData(gd_combo);
		
		// Equal weights split the row so the value half and the unit half get the same width.
		sashForm.setWeights(new int[] {1, 1});
		unitCombo.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent arg0) {
				// Editing the unit also rebuilds the text from the current spinner value.
				returnValue = valueSpinner.getText()+unitCombo.getText();
			}
		});
		// Selects "px" as the default unit; this runs after the listener is attached.
		unitCombo.select(0);
		
		// 百分比
		final Button percentButton = new Button(composite, SWT.CHECK);
		percentButton.setText("百分比");
		
		Composite composite_3 = new Composite(composite, SWT.NONE);
		GridLayout gl_composite_3 = new GridLayout();
		gl_composite_3.numColumns = 3;
		composite_3.setLayout(gl_composite_3);
		GridData gd_composite_3 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		composite_3.setLayoutData(gd_composite_3);
		
		Label label_2 = new Label(composite_3, SWT.NONE);
		label_2.setText("百分比：");
		
		percentSpinner = new Spinner(composite_3, SWT.BORDER);
		GridData gd_spinner = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		percentSpinner.setLayoutData(gd_spinner);
		// Starts disabled to match the unchecked box, so the number-and-unit pair is the active
		// input at first.
		percentSpinner.setEnabled(false);
		percentSpinner.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent arg0) {
				// No unit is added in this mode; a spinner at 50 gives "50%".
				returnValue = percentSpinner.getText()+"%";
			}
		});
		
		Label lblNewLabel = new Label(composite_3, SWT.NONE);
		lblNewLabel.setText("%");
		
		Label label_3 = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_3.setLayoutData(BorderLayout.SOUTH);
		
		percentButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// Modify listeners fire only on edits, so each branch recomputes returnValue from
				// the newly active controls. Checking the box with the percent spinner at 0 yields
				// "0%" straight away.
				percentSelected = percentButton.getSelection();
				if (percentSelected) {
					percentSpinner.setEnabled(true);
					valueSpinner.setEnabled(false);
					unitCombo.setEnabled(false);
					returnValue = percentSpinner.getText()+"%";
				} else {
					percentSpinner.setEnabled(false);
					valueSpinner.setEnabled(true);
					unitCombo.setEnabled(true);
					returnValue = valueSpinner.getText()+unitCombo.getText();
				}
			}
		});
		return container;
	}

	/**
	 * 创建“确定”和“取消”按钮
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Passing true makes OK the default button, so pressing Enter confirms the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * 返回对话框初始大小，包括窗口的宽度和高度
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed initial size in pixels, 335 wide by 181 high.
		return new Point(335, 181);
	}
	
    /**
     * 指定对话框的标题
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("取值对话框");
    }
    
    /**
     * 返回选择的间距值
     */
    public String getReturnValue() {
    	// Returns the stored string whichever button closed the dialog, so it stays readable after
    	// the widgets are disposed.
    	return this.returnValue;
    }
}
