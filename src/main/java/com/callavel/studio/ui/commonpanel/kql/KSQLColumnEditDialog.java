/*
 * Modal editor for one expression column of a select. The constructor stores the models, data set
 * and starting text, and createDialogArea hands them to a KSQLExpressionComposite. Pressing OK
 * copies the composite's text back into columnText before the dialog closes, so getColumnText
 * returns the edited text after OK and the starting text after Cancel.
 */
package com.callavel.studio.ui.commonpanel.kql;

import com.callavel.design.model.Model;
import com.callavel.studio.data.DataSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 自定义字段（select 中的表达式列）编辑器
 */
public class KSQLColumnEditDialog extends Dialog {
	private Model model;
	private Model funModel;
	private String columnText;
	private DataSet dataSet;
	private KSQLExpressionComposite expressionComposite;

	public KSQLColumnEditDialog(Shell parentShell, Model model, Model funModel, String columnText, DataSet dataSet) {
		super(parentShell);
		this.model = model;
		this.funModel = funModel;
		this.columnText = columnText;
		this.dataSet = dataSet;
		// Adds maximize and resize to the default style, so the fixed 720x500 starting size can be
		// enlarged.
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// The composite is only built here, when the dialog opens, so the values passed to the
		// constructor reach it only at that point.
		expressionComposite = new KSQLExpressionComposite(area, SWT.NONE, this.model, this.funModel);
		expressionComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		expressionComposite.setDataSet(dataSet);
		// The data set is given before the text, and the text field starts out with the existing
		// column expression.
		expressionComposite.setExpressionText(columnText);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(720, 500);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("自定义字段编辑器");
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Read before super.buttonPressed runs, because the OK path closes the dialog and
			// disposes the composite, after which its text can no longer be queried.
			columnText = expressionComposite.getExpressionText();
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Holds the edited text only if OK was pressed; otherwise it is the text passed to the
	 * constructor.
	 */
	public String getColumnText() {
		return columnText;
	}
}
