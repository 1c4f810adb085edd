/*
 * Builds a two-page wizard: the view page comes first and the relation page second. Finish does no
 * work itself. After the wizard ends, callers read the chosen view value and the selected
 * relations through getters that ask each page.
 */
package com.callavel.ui.layoutgenerator.dialog;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;

/**
 * 生成Grid布局向导
 * 包含View的选择,View关系选择
 */
public class SelectViewWizard extends Wizard {
	private SelectViewWizardPage viewPage;
	private SelectRelationWizardPage	relationPage;
	
	public SelectViewWizard(List views, List<String> relations) {
		super();
		setWindowTitle("生成Grid视图");
		initPages(views, relations);
	}
	
	private void initPages(List views, List<String> relations) {
		viewPage = new SelectViewWizardPage(views);
		addPage(viewPage);

		relationPage = new SelectRelationWizardPage(relations);
		addPage(relationPage);
	}
	
	@Override
	public boolean performFinish() {
		// Returning true lets the dialog close, and nothing is stored at this point.
		return true;
	}
	
	public int getReturnData() {
		return viewPage.getReturnData();
	}
	
	/**
	 * 返回用户选中的关系
	 */
	public List<String> getRelationSelects() {
		return relationPage.getSelectRelations();
	}
	
}
