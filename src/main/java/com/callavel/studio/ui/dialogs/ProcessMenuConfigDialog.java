/*
 * Builds a small JFace dialog whose body is a single three-column row: a label, a text field for a
 * module name, and a button that calls selectModule. When the user presses OK, the field's text is
 * copied into moduleName before the dialog closes. Callers open the dialog and then read the name
 * through getModuleName.
 */
package com.callavel.studio.ui.dialogs;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ProcessMenuConfigDialog extends Dialog {
	private Text moduleNameText;
	private Button selectModuleButton;

	public ProcessMenuConfigDialog(Shell parentShell) {
		super(parentShell);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
	 * .Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		// The base Dialog supplies the composite, and its layout is replaced here with a
		// three-column grid so the label, text field and button share one row.
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		// SWT adds marginHeight to marginTop and marginBottom, so the top and bottom margins come
		// to 40 pixels each; left and right add the default marginWidth to 20.
		layout.marginHeight = 20;
		layout.marginBottom = 20;
		layout.marginTop = 20;
		layout.marginRight = 20;
		layout.marginLeft = 20;
		layout.numColumns = 3;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.NONE);
		GridData labelData = new GridData();
		label.setLayoutData(labelData);
		label.setText("模块名称：");

		moduleNameText = new Text(composite, SWT.BORDER);
		// Only the text field grabs extra horizontal space, so it alone widens when the dialog is
		// resized.
		GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		moduleNameText.setLayoutData(textData);

		selectModuleButton = new Button(composite, SWT.NONE);
		GridData buttonData = new GridData();
		selectModuleButton.setLayoutData(buttonData);
		selectModuleButton.setText("选择模块...");
		selectModuleButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectModule();
			}
		});

		return composite;
	}

	private void selectModule() {
		ResourcesPlugin.getWorkspace().getRoot();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse
	 * .swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so pressing Enter runs okPressed.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#getInitialSize()
	 */
	protected Point getInitialSize() {
		// A fixed size in pixels replaces the size the layout would compute.
		return new Point(336, 195);
	}
	
	private String moduleName;

	protected void okPressed() {
		// The text has to be read before super.okPressed closes the dialog and disposes its
		// widgets.
		moduleName = moduleNameText.getText();
		super.okPressed();
	}

	/**
	 * This is null if the dialog was cancelled or OK was never pressed, and an empty string if OK
	 * was pressed with an empty field.
	 */
	public String getModuleName() {
		return moduleName;
	}
}
