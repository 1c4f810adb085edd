/*
 * Two-page wizard that collects a view index and then one tree relation. performFinish does
 * nothing, and the getters forward to the pages for the owning dialog to read.
 */
package com.callavel.ui.layoutgenerator.dialog;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;

public class GenerateTreeWizard extends Wizard {
	private SelectViewWizardPage viewPage;
	private SelectTreeRelationWizardPage treePage;
	public GenerateTreeWizard(List views,List relations) {
		super();
		this.setWindowTitle("生成Tree视图");
		initPages(views,relations);
	}

	public boolean performFinish() {
		return true;
	}

	private void initPages(List views,List relations) {
		viewPage = new SelectViewWizardPage(views);
		addPage(viewPage);

		treePage = new SelectTreeRelationWizardPage(relations);
		addPage(treePage);
	}

	public int getViewIndex() {
		return viewPage.getReturnData();
	}
	
	public String getTreeRelation(){
		return treePage.getTreeRelation();
	}
	 

}
