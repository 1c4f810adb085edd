/*
 * Modal dialog for editing a join ON condition with a KSQLExpressionComposite. The constructor
 * keeps the relation data set and the initial condition, and createDialogArea passes both to the
 * composite. Pressing OK copies the editor text into on before the dialog closes, so getOn returns
 * the edited text after OK and the original text after cancel. The composite's addRelation hook
 * forwards to addRelationToText, so subclasses of this dialog can reshape relation text.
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

public class KSQLJoinDialog extends Dialog {
    private Model model;
    private Model funModel;
    private String on;
    private DataSet dataSet;
    private KSQLExpressionComposite expressionComposite;
    
	public KSQLJoinDialog(Shell parentShell, DataSet dataSet, String on, Model model,  Model funModel) {
		super(parentShell);
		this.dataSet = dataSet;
		this.on = on;
		this.model = model;
		this.funModel = funModel;
		setShellStyle(getShellStyle() // default shell style settings
			    |SWT.MAX // add a maximize button
			    |SWT.RESIZE  // make resizable
		);
	}
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// The anonymous subclass routes the composite's relation hook to this dialog's
		// addRelationToText.
		expressionComposite = new KSQLExpressionComposite(area, SWT.NONE, this.model, this.funModel){
			@Override
			protected String addRelation(String oldRelationText) {
				return addRelationToText(oldRelationText);
			}
		};
		expressionComposite.setLayoutData(new GridData(GridData.FILL,
				GridData.FILL, true, true));
		expressionComposite.setDataSet(dataSet);
		expressionComposite.setExpressionText(on);
		return area;
	}
	
	/*
	 *扩展方法，子类可覆盖此方法以加工添加到ON条件中的关系文本 
	 */
	protected String addRelationToText(String oldRelationText) {
		return oldRelationText;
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
		newShell.setText("请配置关联条件(on)");
	}
	@Override
	protected void buttonPressed(int buttonId) {
		// The text is read before super.buttonPressed closes the dialog and disposes the editor.
		if (buttonId == IDialogConstants.OK_ID) {
			on = expressionComposite.getExpressionText();
		}
		super.buttonPressed(buttonId);
	}
	public String getOn() {
		return on;
	}
}
