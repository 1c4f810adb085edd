/*
 * Dialog for a MobileAbsoluteLayoutWizard that checks page state and caches results. Next is
 * refused while a MobileGenerateLayoutWizardPage has no relation selected. Finish is enabled only
 * on the GenerateLayoutParamWizardPage. On Finish, the view index, relations and column size are
 * copied into fields before the dialog closes.
 */
package com.callavel.ui.layoutgenerator.dialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class MobileAbsoluteLayoutWizardDialog extends WizardDialog {
	private int viewIndex = 0;
	/**
	 * Null until Finish is pressed, so callers that cancel must not iterate it.
	 */
	private List<String[]> selectedRelations;
	/** 水平排列的组件个数 */
	private int columnSize;
	public MobileAbsoluteLayoutWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}
	
	public void nextPressed(){
		IWizardPage currentPage = this.getCurrentPage();
		if(currentPage instanceof MobileGenerateLayoutWizardPage){
			MobileGenerateLayoutWizardPage page = (MobileGenerateLayoutWizardPage) currentPage;
			// Returning before super.nextPressed keeps the wizard on the current page after the
			// message is shown.
			if (page.getSelectedRelations().size() == 0) {
				MessageDialog.openInformation(getShell(), "提示", "至少需要选择一个关系！");
				return;
			}
		}
		super.nextPressed();
	}
	
	public void updateButtons(){
		super.updateButtons();
		// Runs after super, so it overrides the wizard's own canFinish. Finish is enabled only
		// while the parameter page is showing.
		getButton(IDialogConstants.FINISH_ID).setEnabled(this.getCurrentPage() instanceof GenerateLayoutParamWizardPage);
	}
	
	protected void finishPressed() {
		// Values are read before super.finishPressed, while the pages still exist. getColumnSize
		// parses page text and can throw if that text is outside int range.
		viewIndex = ((MobileAbsoluteLayoutWizard)this.getWizard()).getViewIndex();
		selectedRelations = ((MobileAbsoluteLayoutWizard)this.getWizard()).getSelectedRelations();
		columnSize = ((MobileAbsoluteLayoutWizard)this.getWizard()).getColumnSize();
		super.finishPressed();
	}

	public int getViewIndex() {
		return viewIndex;
	}

	public List<String[]> getSelectedRelations() {
		return selectedRelations;
	}

	public int getColumnSize() {
		return columnSize;
	}
}
