/*
 * Opens an expression editor for a data set id, its field names and a starting expression, with a
 * ReportExprEditorComposite filling the dialog area. Pressing OK copies the composite's value into
 * returnValue before closing, so callers read getReturnValue after open returns.
 */
package com.callavel.studio.ui.editors.xui.report;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ReportExprEditorDialog extends Dialog {
	private int width = 720;
	private int height = 520;
	private String returnValue;

	private Composite editor;
	private String dataSetId;
	private String expr;
	private String[] fields;
	public ReportExprEditorDialog(Shell parent, String dataSetId,String[] fields,String expr) {
		super(parent);
		this.dataSetId = dataSetId;
		this.fields = fields;
        this.expr = expr;
	}

	public void setSize(int width,int height){
		this.width = width;
		this.height = height;
	}
	
	protected Control createDialogArea(Composite parent) {
		// Overrides the constructor defaults and any earlier setSize call, because JFace asks
		// getInitialSize only after the contents are built, so the dialog opens at 700 by 550.
		setSize(700, 550);
		getShell().setText("表达式编辑器");
		Composite r = (Composite) super.createDialogArea(parent);
		((Composite) r).setLayout(new FillLayout());
		editor = new ReportExprEditorComposite(r, 1024, this.dataSetId, this.fields, this.expr);
		return r;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	protected void buttonPressed(int buttonId) {
		if (IDialogConstants.OK_ID == buttonId) {
			// Read before okPressed, since closing the dialog disposes the composite's widgets.
			returnValue = ((ReportExprEditorComposite)editor).getReturnValue();
			okPressed();
		}
		else if (IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
		}
	}

	protected Point getInitialSize() {
		return new Point(width, height);
	}

	/**
	 * Null unless OK was pressed.
	 */
	public String getReturnValue(){
		return returnValue;
	}
}
