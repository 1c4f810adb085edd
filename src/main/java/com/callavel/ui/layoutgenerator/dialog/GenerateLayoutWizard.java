/*
 * Three-page wizard that collects a view index, a list of selected relations and a column count.
 * performFinish does nothing, so the owning dialog reads the results through the getters, which
 * forward to the pages.
 */
package com.callavel.ui.layoutgenerator.dialog;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.w3c.dom.Element;

public class GenerateLayoutWizard extends Wizard {
	
	private SelectViewWizardPage viewPage;
	private MultiSelectRelationWizardPage relationPage;
	private GenerateLayoutParamWizardPage paramPage;
	
	public GenerateLayoutWizard(List<Element> views, List<String> relations) {
		super();
		initPages(views, relations);
	}

	public boolean performFinish() {
		return true;
	}

	/**
	 * The order of addPage calls sets the page order: view first, then relations, then parameters.
	 */
	private void initPages(List<Element> views, List<String> relations) {
		viewPage = new SelectViewWizardPage(views);
		addPage(viewPage);

		relationPage = new MultiSelectRelationWizardPage(relations);
		addPage(relationPage);
		
		paramPage = new GenerateLayoutParamWizardPage();
		addPage(paramPage);
	}

	public int getViewIndex() {
		return viewPage.getReturnData();
	}
	
	public List<String[]> getSelectedRelations() {
		return relationPage.getSelectedRelations();
	}
	
	public int getColumnSize(){
		return paramPage.getColumnSize();
	}
	
}
