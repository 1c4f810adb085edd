/*
 * Dialog for a MobileGenerateGridWizard that keeps the chosen view index and refuses to close on
 * Finish or OK when no relation is selected.
 */
package com.callavel.ui.layoutgenerator.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class MobileGenerateGridWizardDialog extends WizardDialog{
	
	private int viewIndex = 0;

	public MobileGenerateGridWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}
	
	public int getReturnData(){
		return this.viewIndex;
	}
	
	protected void finishPressed() {
		// The view index is stored even when validation then fails and the dialog stays open.
		this.viewIndex = ((MobileGenerateGridWizard)this.getWizard()).getViewSelectIndex();
		if(!validateSelection()){
			return ;
		}
		super.finishPressed();
	}
	
	public void okPressed(){
		this.viewIndex = ((MobileGenerateGridWizard)this.getWizard()).getViewSelectIndex();
		if(!validateSelection()){
			return ;
		}
		super.okPressed();
	}

	/**
	 * A false result shows an information message. Callers return before super, so the dialog
	 * stays open on the current page.
	 */
	private boolean validateSelection(){
		boolean result = true;
		if ((((MobileGenerateGridWizard) this.getWizard()).getRelationSelects().size() == 0)) {
			MessageDialog.openInformation(getShell(), "提示", "至少需要选择一个关系！");
			result = false;
		}
		return result;
	}
	
	@Override
	public void nextPressed() {
		super.nextPressed();
	}
}
