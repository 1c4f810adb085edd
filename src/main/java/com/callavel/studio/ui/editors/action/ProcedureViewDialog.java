/*
 * Modal dialog that shows one procedure and its parameter elements in a ProcedureComposite. The
 * values passed to the constructor are held until createDialogArea builds the composite and hands
 * them to initDate.
 */
package com.callavel.studio.ui.editors.action;

import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Procedure;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ProcedureViewDialog extends Dialog {

	private ProcedureComposite composite;
	
	private Procedure procedure;
	
	private List<IMElement> elements;

	protected ProcedureViewDialog(Shell parentShell,Procedure procedure,List<IMElement> elements) {
		super(parentShell);
		this.procedure=procedure;
		this.elements=elements;
		
	}
	
	
	private void fillComposite(){
		composite.initDate(procedure, elements);
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		composite = new ProcedureComposite(dialogArea,SWT.NONE, false);
		// The composite must exist before this call, because fillComposite uses it.
		fillComposite();
		return composite;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("生成Procedure");
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite buttonArea) {
		// Dialog.OK and Dialog.CANCEL are 0 and 1, the same values as IDialogConstants.OK_ID and
		// CANCEL_ID. Because of that, the inherited buttonPressed routes these buttons to
		// okPressed and cancelPressed.
		createButton(buttonArea, Dialog.OK, "确定", false);
		createButton(buttonArea, Dialog.CANCEL, "取消", false);
	}
	
	@Override
	public int open() {
		return super.open();
	}
	
	@Override
	protected Point getInitialSize() {
		// Fixed size of 535 by 470 pixels, unlike SelectProcedureDialog, which allows an override.
		return new Point(535, 470);
	}
}
