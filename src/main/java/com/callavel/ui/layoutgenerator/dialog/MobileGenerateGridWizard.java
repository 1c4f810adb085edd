/*
 * Two-page wizard that collects a view index and then relations plus a grid type. The gridOption
 * flag is passed into the grid page, and performFinish does nothing, so results are read through
 * the getters.
 */
package com.callavel.ui.layoutgenerator.dialog;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.w3c.dom.Element;

public class MobileGenerateGridWizard extends Wizard {
	private SelectViewWizardPage viewPage;
	private MobileGenerateGridWizardPage gridPage;
	private boolean gridOption;
	
	
	public MobileGenerateGridWizard(List<Element> views,List<String> relations,boolean gridOption){
		super();
		// Must be assigned before initPages, which builds the grid page from this field inside the
		// constructor.
		this.gridOption = gridOption;
		this.setWindowTitle("生成Grid视图");
		initPages(views,relations);
	}
	
	private void initPages(List<Element> views,List<String> relations){
		viewPage = new SelectViewWizardPage(views);
		gridPage = new MobileGenerateGridWizardPage(relations,this.gridOption);
		addPage(viewPage);
		addPage(gridPage);
	}
	@Override
	public boolean performFinish() {
		return true;
	}
	
	public int getViewSelectIndex(){
		return viewPage.getReturnData();
	}
	
	public List<String> getRelationSelects(){
		return gridPage.getSelectRelations();
	}
	
	public String getGridType(){
		return gridPage.getGridType();
	}
}
