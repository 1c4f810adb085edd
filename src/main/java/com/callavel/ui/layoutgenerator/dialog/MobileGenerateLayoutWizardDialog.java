/*
 * Hosts the layout wizard and controls when it may finish. Finish is allowed only on the relation
 * page and only with at least one relation selected. A successful Finish copies the view index and
 * relations into fields, so callers can read them from the dialog after it closes.
 */
package com.callavel.ui.layoutgenerator.dialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class MobileGenerateLayoutWizardDialog extends WizardDialog {
	/**
	 * Stays 0, and selectedRelations stays null, unless Finish passes its check.
	 */
	private int viewIndex = 0;
	private List<String[]> selectedRelations;

	public MobileGenerateLayoutWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

	public void nextPressed() {
		super.nextPressed();
	}

	public void updateButtons(){
		super.updateButtons();
		// Re-evaluated on every button update, so Finish is disabled while the view page is
		// showing.
		getButton(IDialogConstants.FINISH_ID).setEnabled(getCurrentPage() instanceof MobileGenerateLayoutWizardPage);
	}

    protected void finishPressed() {
    	IWizardPage curr = this.getCurrentPage();
    	if (curr instanceof MobileGenerateLayoutWizardPage &&
    			((MobileGenerateLayoutWizardPage)curr).getSelectedRelations().size() == 0) {
    		MessageDialog.openInformation(getShell(), "提示", "至少需要选择一个关系！");
    		return;
    	}
    	
    	// Assumes the hosted wizard is a MobileGenerateLayoutWizard; both values are captured
    	// before super.finishPressed closes the dialog.
    	viewIndex = ((MobileGenerateLayoutWizard)this.getWizard()).getViewIndex();
    	selectedRelations = ((MobileGenerateLayoutWizard)this.getWizard()).getSelectedRelations();
    	super.finishPressed();
    }
    
    public int getViewIndex() {
    	return viewIndex;
    }
    
    public List<String[]> getSelectedRelations() {
    	return selectedRelations;
    }
}
