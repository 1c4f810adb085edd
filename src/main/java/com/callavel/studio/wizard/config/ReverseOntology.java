/*
 * Holds the editable reverse-mapping setup for one database table: a concept dataset with one row
 * per concept, and a relation dataset for each concept name kept in relationMap. Each concept row
 * carries a discriminator column shared by all rows and a discriminator value of its own.
 * Listeners on these datasets revalidate the owning wizard page and reject duplicate concept
 * names, relation names and discriminator values by restoring the old value. The discriminator
 * cell opens a dialog listing the table's columns from the wizard's data source. setCptViewer must
 * be called before any edit fires, since the listeners refresh that viewer.
 */
package com.callavel.studio.wizard.config;

import com.callavel.db.model.TableColumn;
import com.callavel.db.service.AbstractDBService;
import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.DataSetChangedEvent;
import com.callavel.studio.data.DataSetChangedListener;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.ui.exjface.CommonDlgOpenAction;
import com.callavel.studio.wizard.D2oTableToOntologyWizardPage;
import com.callavel.studio.wizard.D2oWizard;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;

/**
 * 数据表反向生成概念配置对象，每个对象对应单个表（多个概念对应一个表的情况）
 *
 */
public class ReverseOntology {
	private String moduleName;
	private TableViewer cptViewer;
	private D2oTableToOntologyWizardPage d2oTableToOntologyWizardPage;
	private D2oConfigModel d2oCfgModel;
	private String tblName;
	private String tableRemarks;//表的中文名称
	private DataSet cptDataset;
	private DataSet defaultRelDataset;
	/**
	 * Keeps insertion order, and each value is that concept's relation dataset. Renaming a concept
	 * in cptDataset moves its entry to the new key.
	 */
	private Map<String, DataSet> relationMap = new LinkedHashMap<String, DataSet>();	//key: 概念名
	private DataSet indexDataSet;
	
	
	public ReverseOntology(D2oTableToOntologyWizardPage d2oTableToOntologyWizardPage){
		this.d2oTableToOntologyWizardPage = d2oTableToOntologyWizardPage;
		
		/*
		 * 默认概念列表
		 */
		cptDataset = new DataSet();
		cptDataset.setDisplayStyle(2);
		cptDataset.addColumn("cptName", "概念标识(*)", "string").setLength(125).setImage("concept.gif").setSort(true).setEditor("TextCellEditor");
		// 鉴别子
		DataColumn dc = cptDataset.addColumn("disColumn", "鉴别列", "string").setLength(140);
		dc.setEditor("DialogEditor");
		cptDataset.addColumn("disColumnType", "鉴别列类型", "string").setLength(120).setEditor("TextCellEditor").setVisible(false);
		cptDataset.addColumn("disColumnValue", "鉴别值", "string").setLength(100).setEditor("TextCellEditor");
		Map params = new LinkedHashMap();
		// Registered under "action" in the disColumn parameters used by its DialogEditor; it runs
		// selectDisColumn, which returns the picked column name or an empty string.
		params.put("action", new CommonDlgOpenAction() {
			public Object run() {
				return selectDisColumn();
			}
		});
		dc.setDsParams(params);			
		cptDataset.addDataSetChangedListener(new DataSetChangedListener() {
			public void dataSetChanged(DataSetChangedEvent event) {
				// Only events of type 2 are handled here. Validation runs before the old-value
				// check, so it also runs when a cell receives its first value.
				if (2 == event.getEventType()){
					ReverseOntology.this.d2oTableToOntologyWizardPage.validate(new ModelEvent(cptDataset, ModelEvent.D2O_CONCEPTS_CHANGED));
					
					// With no old value there is nothing to restore or rekey from, so the checks
					// below are skipped.
					if (event.getOldValue() == null) return;
					String fieldName = event.getFieldName();
					if ("cptName".equals(fieldName)){
						/*
						 *  1. 检测输入的概念名称在当前表中是否已经存在，如果存在还原为修改前被修改的字段
						 *  2. 检测输入的概念名称在当前模块中是否已经存在，如果存在还原为修改前被修改的字段
						 *     如果不存在,将一对多配置中的概念名称也作修改
						 */
						String oldCptName = (String)event.getOldValue();
						DataSet ds = relationMap.get(oldCptName);
						String cptName = (String)event.getNewValue();
						// Example: renaming "A" to "B" when no other row is named "B" removes key
						// "A" and stores A's relation dataset under "B". Because the map is a
						// LinkedHashMap, the entry moves to the end of the iteration order. On a
						// clash the old name is written back, so the relationMap keys keep
						// matching the concept names in the table.
						if (!isCptNameExists(cptName) && !isConceptInModule(cptName)){
							relationMap.remove(oldCptName);
							relationMap.put(cptName, ds);
						}else if (isCptNameExists(cptName)){
							event.getDatarecord().setValue("cptName", oldCptName, true);
							cptViewer.refresh();
							MessageDialog.openError(null, "提示", "概念名称" + cptName + "在表中已经存在！");
						}else if (isConceptInModule(cptName)){
							event.getDatarecord().setValue("cptName", oldCptName, true);
							cptViewer.refresh();
							MessageDialog.openError(null, "提示", "符号" + cptName + "在当前模块中已经存在！");
						}
					}else if ("disColumn".equals(fieldName)){
						String value = (String)event.getNewValue();
						// All concepts of one table share a single discriminator column, so the
						// new value is copied to every other row.
						// ReverseOntologyAnalyzer.getOneToManyList reads the discriminator from
						// each row in turn and keeps the last one.
						for (DataRecord dr : cptDataset.getData()) {
							if (event.getDatarecord() != dr){
								dr.setValue("disColumn", value, true);
							}
						}
						cptViewer.refresh();
					}else if ("disColumnType".equals(fieldName)){
						// The discriminator type is kept identical across rows in the same way.
						String value = (String)event.getNewValue();
						for (DataRecord dr : cptDataset.getData()) {
							if (event.getDatarecord() != dr){
								dr.setValue("disColumnType", value, true);
							}
						}
						cptViewer.refresh();
					}else if ("disColumnValue".equals(fieldName)){
						String value = (String)event.getNewValue();
						// Each concept needs its own discriminator value, so a duplicate is
						// reported and the previous value restored.
						if (isDisColumnValueExists(value)){
							MessageDialog.openError(null, "提示", "鉴别器列值" + value + "在表中已经存在！");
							event.getDatarecord().setValue("disColumnValue", event.getOldValue(), true);
						}
						cptViewer.refresh();
					}
				}
			}
		});
		
		// This relation dataset is created once per table and is separate from the datasets stored
		// in relationMap.
		defaultRelDataset = newRelDataSet();
	}
	
	public ReverseOntology(String tblName, String tableRemarks, D2oConfigModel d2oCfgModel, D2oTableToOntologyWizardPage d2oTableToOntologyWizardPage){
		// Chains to the page constructor first, so the datasets and listeners exist before the
		// table name and model are set. selectDisColumn reads tblName only when the dialog opens.
		this(d2oTableToOntologyWizardPage);
		this.tblName = tblName;
		this.d2oCfgModel = d2oCfgModel;
		this.tableRemarks = tableRemarks;
	}
	
	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	
	public TableViewer getCptViewer() {
		return cptViewer;
	}

	public void setCptViewer(TableViewer cptViewer) {
		this.cptViewer = cptViewer;
	}

	public D2oTableToOntologyWizardPage getD2oTableToOntologyWizardPage() {
		return d2oTableToOntologyWizardPage;
	}

	public void setD2oTableToOntologyWizardPage(
			D2oTableToOntologyWizardPage d2oTableToOntologyWizardPage) {
		this.d2oTableToOntologyWizardPage = d2oTableToOntologyWizardPage;
	}
	
	/**
	 * Compares against every row except the one currently being edited, so the edited row's own
	 * new value never counts as a duplicate. Example: with rows "A" and "B", editing B to "A"
	 * finds row A and returns true.
	 */
	private boolean isCptNameExists(String cptName){
		for (DataRecord dr : cptDataset.getData()) {
			String str = dr.getString("cptName");
			if (dr != cptDataset.getCurrentModifyRecord() && str.equals(cptName)){
				return true;
			}
		}
		return false;
	}
	
	private boolean isConceptInModule(String cptName){
		return false;
	}
	
	/**
	 * Same check as isCptNameExists, applied to the discriminator value column.
	 */
	private boolean isDisColumnValueExists(String disColumnValue){
		for (DataRecord dr : cptDataset.getData()) {
			String str = dr.getString("disColumnValue");
			if (dr != cptDataset.getCurrentModifyRecord() && str.equals(disColumnValue)){
				return true;
			}
		}
		return false;
	}

	public D2oConfigModel getD2oCfgModel() {
		return d2oCfgModel;
	}

	public void setD2oCfgModel(D2oConfigModel d2oCfgModel) {
		this.d2oCfgModel = d2oCfgModel;
	}
	
	/**
	 * Builds a throwaway selector dataset from the table's column metadata, read through the
	 * wizard's current data source with the connection user name as schema, and shows it in a
	 * dialog. Returns the first selected column name when the dialog ends with return code 0, the
	 * JFace OK code. Cancelling, an empty selection or any exception (which is printed) yields an
	 * empty string.
	 */
	private String selectDisColumn(){
		try{
			DataSet disCol = new DataSet();
			disCol.addColumn("name").setLength(150).setHeader("字段名").setSearchField(true);
			disCol.addColumn("type").setLength(100).setHeader("类型");
			disCol.addColumn("pk").setLength(80).setHeader("是否主键");
			disCol.addColumn("sqlType").setVisible(false);
			
			CommonSelectorDialog dlg = new CommonSelectorDialog(d2oTableToOntologyWizardPage.getShell(), false, false, "请指定鉴别列");
			Connection conn = d2oTableToOntologyWizardPage.getConnection(((D2oWizard)d2oTableToOntologyWizardPage.getWizard()).getDsName());
			List<TableColumn> colList = AbstractDBService.getService(conn).getColumns(conn, conn.getMetaData().getUserName(), tblName, true);
			for (TableColumn tc : colList) {
				// Record values in column order: the name, the type name, "true" or an empty
				// string for a primary key, and the hidden SQL type code.
				disCol.addRecord(new Object[]{tc.getColumnName(), tc.getTypeName(), tc.isPrimaryKey()?"true":"", tc.getDataType()});
			}
			
			dlg.setDataSet(disCol);
			dlg.setInitialSize(400, 450);
			dlg.open();
			if (dlg.getReturnCode() == 0){
				List<?> selections = dlg.getSelections();
				if (selections.size() > 0){
					return ((DataRecord) selections.get(0)).getString("name");
				}
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Creates a new relation dataset with its own listener, which handles only type-2 events. A
	 * change to isPk triggers the page's primary-key validation. A relName equal to another row's
	 * is reported and replaced by the old value, stopping at the first clash.
	 */
	public DataSet newRelDataSet(){
		final DataSet relDataSet = new DataSet();
		relDataSet.setDisplayStyle(2);
		relDataSet.addColumn("relName", "关系标识(*)", "string").setLength(140).setEditor("TextCellEditor").setImage("relation.gif");
		relDataSet.addColumn("relType", "关系类型(*)", "string").setLength(120).setEditor("TextCellEditor");
		relDataSet.addColumn("fieldName", "字段名称", "string").setLength(125);
		relDataSet.addColumn("isPk", "是否主键", "string").setLength(80).setEditable(false);
		relDataSet.addColumn("dsType", "数据库类型", "string").setVisible(false);
		relDataSet.addColumn("size").setLength(50).setHeader("长度");
		relDataSet.addColumn("decimalDigits").setLength(50).setHeader("精度");
		relDataSet.addColumn("required").setLength(50).setHeader("非空");
		relDataSet.addColumn("remarks").setLength(80).setHeader("备注");
		
		relDataSet.addDataSetChangedListener(new DataSetChangedListener() {
			public void dataSetChanged(DataSetChangedEvent event) {
				if (2 != event.getEventType()) return;
				String fieldName = event.getFieldName();
				if ("isPk".equals(fieldName)){
					d2oTableToOntologyWizardPage.validatePk(new ModelEvent(relDataSet, ModelEvent.D2O_RELATIONS_CHANGED));
					
				}else if ("relName".equals(fieldName)){
					String relName = (String)event.getNewValue();
					for (DataRecord dr : relDataSet.getData()) {
						if (event.getDatarecord() != dr && relName.equals(dr.getString("relName"))){
							MessageDialog.openError(null, "提示", "关系标识" + relName + "在表中已经存在！");
							event.getDatarecord().setValue("relName", event.getOldValue(), true);
							break;
						}
					}
					
					// cptViewer must already be set here, as in the concept listener.
					cptViewer.refresh();
				}
			}
		});
		
		return relDataSet;
	}

	public String getTblName() {
		return tblName;
	}

	public void setTblName(String tblName) {
		this.tblName = tblName;
	}

	public DataSet getCptDataset() {
		return cptDataset;
	}

	public void setCptDataset(DataSet cptDataset) {
		this.cptDataset = cptDataset;
	}

	public DataSet getDefaultRelDataset() {
		return defaultRelDataset;
	}

	public void setDefaultRelDataset(DataSet defaultRelDataset) {
		this.defaultRelDataset = defaultRelDataset;
	}

	public Map<String, DataSet> getRelationMap() {
		return relationMap;
	}

	public void setRelationMap(Map<String, DataSet> relationMap) {
		this.relationMap = relationMap;
	}

	public String getTableRemarks() {
		return tableRemarks;
	}

	public void setTableRemarks(String tableRemarks) {
		this.tableRemarks = tableRemarks;
	}

	public DataSet getIndexDataSet() {
		return indexDataSet;
	}

	public void setIndexDataSet(DataSet indexDataSet) {
		this.indexDataSet = indexDataSet;
	}
	
}
