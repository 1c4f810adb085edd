/*
 * Shows the wizard in a dialog that stays open on Finish or OK until at least one relation is
 * selected, and shows a notice when none is. On success it copies the view page's value into
 * returnData and only then lets the superclass close the dialog. Callers read getReturnData after
 * the dialog returns, and the value stays 0 when it is cancelled.
 */
package com.callavel.ui.layoutgenerator.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 生成表格的wizard
 * @see SelectViewWizard
 */
public class SelectViewWizardDialog extends WizardDialog {
	private int returnData = 0;
	
	public SelectViewWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}
	
	
	public int getReturnData() {
		return returnData;
	}
	
	@Override
	protected void finishPressed() {
		if (!validateSelection()) {
			return;
		}
		
		// The value is taken before the superclass call because that call closes the dialog once
		// performFinish returns true.
		returnData = ((SelectViewWizard)getWizard()).getReturnData();
		super.finishPressed();
	}
	
	@Override
	public void okPressed() {
		if (!validateSelection()) {
			return;
		}
		
		returnData = ((SelectViewWizard)getWizard()).getReturnData();
		super.okPressed();
	}
	
	@Override
	public void nextPressed() {
		super.nextPressed();
	}
	
	/**
	 * 验证选择的表格关系
	 * @return 是否验证成功
	 */
	private boolean validateSelection() {
		// The cast needs a dialog built with a SelectViewWizard; any other wizard throws
		// ClassCastException here.
		int selectRelations = ((SelectViewWizard)getWizard()).getRelationSelects().size(); 
		if (selectRelations == 0) {
			MessageDialog.openInformation(getShell(), "提示", "至少需要选择一个关系！");
			return false;
		}
		return true;
	}

}
