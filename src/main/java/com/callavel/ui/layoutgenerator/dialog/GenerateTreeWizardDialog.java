/*
 * Dialog for a GenerateTreeWizard that copies the chosen view index and tree relation into fields
 * when Finish or OK is pressed. It does so before the super call closes the dialog, so callers can
 * read the getters after open() returns. Any other wizard type makes the casts throw
 * ClassCastException.
 */
package com.callavel.ui.layoutgenerator.dialog;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class GenerateTreeWizardDialog extends WizardDialog {
	/**
	 * These defaults, 0 and "", stay in place when the dialog closes without Finish or OK.
	 */
	private int viewIndex = 0;
	private String treeRelation = "";
	
	
	public GenerateTreeWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}
	
	@Override
	public void nextPressed(){
		super.nextPressed();
	}

	protected void finishPressed() {
		viewIndex = ((GenerateTreeWizard)this.getWizard()).getViewIndex();
		treeRelation = ((GenerateTreeWizard)this.getWizard()).getTreeRelation();
		super.finishPressed();
	}
	
	public void okPressed(){
		viewIndex = ((GenerateTreeWizard)this.getWizard()).getViewIndex();
		treeRelation = ((GenerateTreeWizard)this.getWizard()).getTreeRelation();
		super.okPressed();
	}

	public int getViewIndex() {
		return viewIndex;
	}

	public String getTreeRelation() {
		return treeRelation;
	}

}
