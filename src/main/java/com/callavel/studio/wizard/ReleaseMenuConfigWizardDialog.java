/*
 * Wizard dialog that recalculates the Finish button after every standard button update, based on
 * page one of a ReleaseMenuConfigWizard.
 */
package com.callavel.studio.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

public class ReleaseMenuConfigWizardDialog extends WizardDialog {

	boolean initialized = false;
	
	public ReleaseMenuConfigWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}
	
	public void updateButtons() {
		super.updateButtons();
		updateOkButton();
	}
	
	public int open() {
		int returnCode = super.open();
		return returnCode;
	}
	
	private void updateOkButton() {
		ReleaseMenuConfigWizard wizard = (ReleaseMenuConfigWizard) getWizard();
		ReleaseMenuConfigWizardPageOne page = wizard.getPageOne();
		Button okButton = getButton(IDialogConstants.FINISH_ID);
		// Finish stays disabled while page one shows an error and on the first call, when
		// initialized is still false; from the second call on it depends only on that error
		// message.
		if (page.getErrorMessage() != null) {
			okButton.setEnabled(false);
		} else if (this.initialized) {
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}
		this.initialized = true;
	}


}
