/*
 * Two-page wizard in which the first page picks a view from the given elements and the second
 * picks relations from the given list. Finish only lets the dialog close, and callers read the
 * choices afterwards through the getters, which ask the pages directly.
 */
package com.callavel.ui.layoutgenerator.dialog;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.w3c.dom.Element;

/**
 * 生成布局向导：选择视图与关系
 *
 */
public class MobileGenerateLayoutWizard extends Wizard {

	private SelectViewWizardPage viewPage;
	private MobileGenerateLayoutWizardPage layoutPage;
	
	public MobileGenerateLayoutWizard(List<Element> viewElementList, List<String> relationList) {
		initPages(viewElementList, relationList);
	}

	@Override
	public boolean performFinish() {
		return true;
	}
	
	/**
	 * The order of addPage calls sets the page order, so view selection always comes before
	 * relation selection.
	 */
	private void initPages(List<Element> viewElementList, List<String> relationList) {
		viewPage = new SelectViewWizardPage(viewElementList);
		addPage(viewPage);
		layoutPage = new MobileGenerateLayoutWizardPage(relationList);
		addPage(layoutPage);
	}
	
	public int getViewIndex() {
		return viewPage.getReturnData();
	}
	
	public List<String[]> getSelectedRelations() {
		return layoutPage.getSelectedRelations();
	}
	
}
