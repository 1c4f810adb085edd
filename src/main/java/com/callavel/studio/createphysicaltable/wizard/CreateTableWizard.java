/*
 * Holds four pages in the order choose, detail, mode and result. After the user picks tables, it
 * builds a reduced CreateTablesBean with the source's connection settings and only the chosen
 * table definitions. createTables sends the mode page's options and those tables to the controller
 * through the params map. Finish is enabled only once the result page is complete, and
 * performFinish does no further work.
 */
package com.callavel.studio.createphysicaltable.wizard;

import com.callavel.studio.createphysicaltable.controller.CreateTableActionController;
import com.callavel.studio.createphysicaltable.model.CreateTableInfoBean;
import com.callavel.studio.createphysicaltable.model.CreateTablesBean;
import com.callavel.studio.createphysicaltable.model.ResultInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class CreateTableWizard extends Wizard {
	public ChooseTablePage chooseTablePage;
	public TableDetailPage tableDetailPage;
	public CreateModePage createModePage;
	public ResultPage resultPage;
	private CreateTablesBean sourceBean;
	private CreateTablesBean selectedBean;
	/**
	 * The constructor replaces this empty map with the source bean's map, and createTables writes
	 * its entries into that map.
	 */
	private Map params = new HashMap();

	public CreateTableWizard(CreateTablesBean bean) {
		sourceBean = bean;
		params = sourceBean.getParams();
		setWindowTitle("创建物理表向导");
	}

	public boolean performFinish() {
		return true;
	}

	public void addPages() {
		chooseTablePage = new ChooseTablePage(this.sourceBean);
		addPage(chooseTablePage);
		tableDetailPage = new TableDetailPage();
		addPage(tableDetailPage);
		createModePage = new CreateModePage();
		addPage(createModePage);
		resultPage = new ResultPage();
		addPage(resultPage);
	}

	public IWizardPage getNextPage(IWizardPage page) {
		return super.getNextPage(page);
	}

	public boolean canFinish() {
		// Finish depends only on the result page, so it stays disabled on the earlier pages even
		// once their input is valid.
		if (this.resultPage.isPageComplete())
			return true;
		return false;
	}

	public boolean isNewTable() {
		return this.createModePage.isNewTable();
	}

	public boolean isKeepData() {
		return this.createModePage.isKeepData();
	}

	public boolean isBackTable() {
		return this.createModePage.isBackTable();
	}

	public CreateTablesBean getSelectedCreateTablesBean() {
		return this.selectedBean;
	}

	/**
	 * Copies the connection fields and keeps the source definitions whose new name is in the
	 * chosen set, in source order. For example, source [T1,T2,T3] with chosen {T3,T1} gives
	 * [T1,T3]. The dialog calls this each time the detail page is entered.
	 */
	public void buildSelectedCreateTablesBean() {
		CreateTablesBean bean = new CreateTablesBean();
		bean.setDbType(this.sourceBean.getDbType());
		bean.setDriverName(this.sourceBean.getDriverName());
		bean.setPassword(this.sourceBean.getPassword());
		bean.setUrl(this.sourceBean.getUrl());
		bean.setUsername(this.sourceBean.getUsername());
		bean.setJndi(this.sourceBean.getJndi());
		bean.setHttpurl(this.sourceBean.getHttpurl());

		Set<String> selected = this.chooseTablePage.getSelectedTableSet();
		for (CreateTableInfoBean t : this.sourceBean.getTableList()) {
			if (selected.contains(t.getNewTableName()))
				bean.getTableList().add(t);
		}
		this.selectedBean = bean;
	}

	public Map getParams() {
		return params;
	}

	public void setParams(Map params) {
		this.params = params;
	}

	public List<ResultInfo> createTables() throws Exception {
		CreateTableActionController ctas = new CreateTableActionController();
		// Options are stored as the strings "true" or "false" and the tables as the list itself.
		// selectedBean must already be built, which happens when the detail page is shown.
		params.put("keepData", this.isKeepData() + "");
		params.put("newTable", this.isNewTable() + "");
		params.put("backTable", this.isBackTable() + "");
		params.put("tables", this.selectedBean.getTableList());
		return ctas.createTablesFromDefine(params);
	}
}
