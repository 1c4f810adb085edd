/*
 * Shows a modal JFace dialog that hosts an ExtAttrEditCompsite for editing one IMElement's
 * extended attributes. The composite is built when the dialog area is created and is sized from
 * the dialog's fixed initial size. OK is accepted only when the composite's own okAction reports
 * success.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.element.IMElement;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ExtAttrEditorDialog extends Dialog {
	private IMElement element;
	ExtAttrEditCompsite editComposite;
	boolean enabled = true;

	public ExtAttrEditorDialog(Shell parentShell, IMElement element) {
		super(parentShell);
		this.element = element;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new FillLayout());
		// editComposite is assigned only here, which JFace runs while opening the dialog, so
		// okAction needs the dialog to be open first.
		editComposite = new ExtAttrEditCompsite(composite, SWT.NONE, element,getInitialSize());
		return composite;
	}

	public boolean okAction() {
		return editComposite.okAction();
	}
	public void reset() {
	}

	@Override
	public void okPressed() {
		// If the composite's okAction returns false, super.okPressed is skipped and the dialog
		// stays open for correction.
		if(okAction()){
			super.okPressed();
		}
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// Passing false for both buttons leaves the dialog with no default button.
		createButton(parent, IDialogConstants.OK_ID, "确定", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(700,500);
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("扩展属性");
	}

}
