/*
 * Lets the user pick a configured data source, choose tables or views from it, attach concepts to
 * each chosen table and map the table's columns to relations of a selected concept, while also
 * listing the table's indexes. Each added table name keys a ReverseOntology in ontologies, which
 * holds that table's concept set, its relation map from concept name to relation set, a default
 * relation set and an index set. The data source must be chosen first, because openTableSelector
 * and the column and table loaders open connections through the wizard's data source name. A table
 * must then be selected, since the concept and relation handlers look up selectedTable. Edits fire
 * ModelEvents on the wizard's config model, and the page's listener answers them by resetting or
 * by running validate, which sets the message and whether the page is complete.
 */
package com.callavel.studio.wizard;

import com.callavel.d2o.config.SqlTypeConfig;
import com.callavel.db.model.Index;
import com.callavel.db.model.TableColumn;
import com.callavel.db.service.AbstractDBService;
import com.callavel.db.service.IDBService;
import com.callavel.db.util.ConnectionUtil;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DSUtil;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.help.HelpUtil;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.SWTUtil;
import com.callavel.studio.wizard.config.D2oConfigModelListener;
import com.callavel.studio.wizard.config.ModelEvent;
import com.callavel.studio.wizard.config.ReverseOntology;
import com.callavel.studio.wizard.config.ReverseOntologyAnalyzer;
import com.swtdesigner.ResourceManager;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.progress.UIJob;

import swing2swt.layout.BorderLayout;

/**
 * 
 * 表配置页面
 * 
 */
public class D2oTableToOntologyWizardPage extends WizardPage {
	// 概念名称的序号
	private static int conceptSeq = 1;
	// 第一个添加的表使用默认的本体
	private static boolean firstTable = true;

	/**
	 * Open connections, cached per data source name in a static map that every instance of this
	 * page shares; getConnection replaces an entry that is missing or closed.
	 */
	private static Map<String, Connection> connections = new HashMap<String, Connection>();
	/**
	 * loadDone is set by the table-loading UI job when it finishes or fails, and loadCancelled
	 * records whether the progress monitor was cancelled; openTableSelector clears both before it
	 * schedules a load.
	 */
	private boolean loadDone, loadCancelled; // 表加载状态

	/**
	 * Candidate tables from the last loadTables call; set to null when loading fails, which
	 * openTableSelector checks before opening the selector.
	 */
	private DataSet tableList = null; // 表集合
	/**
	 * Last applied data source; starts as "" so the first non-empty combo choice differs from it
	 * and gets applied.
	 */
	private String currentDsName = ""; // 当前数据源

	private Combo dataSourceCombo; // 数据源下拉框
	private DataSetTableViewer tableViewer, conceptViewer, relationViewer, indexViewer; // 数据表格
	private Table tablesTable, conceptTable, relationTable; // 表列表
	private ToolItem addTableItem, addViewItem, removeTableItem, addConceptItem; // 工具条
	private ToolItem removeConceptItem, addRelationItem, removeRelationItem; // 工具条

	/**
	 * Tables already added to the mapping, with the single column "name"; initModel replaces this
	 * object, so viewers must be rebound after a reset.
	 */
	private DataSet tableDataSet; // 数据集
	/**
	 * Key into ontologies for the concept and relation handlers; null after reset, so those
	 * handlers find no ontology and do nothing.
	 */
	private String selectedTable; // 选中的表

	/**
	 * A LinkedHashMap, so iteration follows the order in which tables were added; getTableMap
	 * hands out this same map.
	 */
	private Map<String, ReverseOntology> ontologies = new LinkedHashMap<String, ReverseOntology>(); // 表名到反向映射本体
	/**
	 * Created by initModel and bound to the first table added after a reset; until then the
	 * concept and relation viewers show its data sets.
	 */
	private ReverseOntology defaultOntology;

	public D2oTableToOntologyWizardPage() {
		super("反向生成本体");
		setTitle("映射配置");
		setDescription("1、添加需要映射的表；2、添加表映射的概念；3、添加字段映射的关系；\n注意：1、映射的表中如果没有主键，请自主指定至少一个主键；2、一对多映射时，请指定鉴别字段；");
	}

	/**
	 * @return the defaultontology
	 */
	public ReverseOntology getDefaultontology() {
		return defaultOntology;
	}

	/**
	 * Returns the page's own map rather than a copy, so callers see later additions and removals.
	 */
	public Map<String, ReverseOntology> getTableMap() {
		return this.ontologies;
	}

	/**
	 * Create contents of the wizard dialog.
	 */
	public void createControl(Composite parent) {
		// Must run before any viewer is bound, because tableDataSet and defaultOntology are read
		// further down.
		initModel();
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		setControl(composite);

		Composite composite_dsName = new Composite(composite, SWT.NONE);
		composite_dsName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gl_composite_dsName = new GridLayout();
		gl_composite_dsName.numColumns = 2;
		composite_dsName.setLayout(gl_composite_dsName);

		Label dsLabel = new Label(composite_dsName, SWT.NONE);
		dsLabel.setText("数据源：");

		dataSourceCombo = new Combo(composite_dsName, SWT.READ_ONLY);
		GridData dsGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		dsGridData.widthHint = 95;
		dataSourceCombo.setLayoutData(dsGridData);
		// The add buttons are enabled only after onDataSourceChanged has applied a non-empty data
		// source name.
		dataSourceCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				onDataSourceChanged();
				if (currentDsName != null && !currentDsName.equals("")) {
					SWTUtil.setEnabled(true, addTableItem, addViewItem);
				}

			}
		});

		final Label label_separator = new Label(composite_dsName, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		SashForm sashForm_before = new SashForm(composite, SWT.NONE);
		sashForm_before.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// 左侧 XX 表列表
		Composite composite_tab = new Composite(sashForm_before, SWT.NONE);
		composite_tab.setLayout(new BorderLayout(0, 0));

		ToolBar toolBar = new ToolBar(composite_tab, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(BorderLayout.NORTH);

		addTableItem = new ToolItem(toolBar, SWT.PUSH);
		addTableItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(),
				"icons/xui_icons/add.gif"));
		addTableItem.setText("选择表");
		addTableItem.setEnabled(false);
		addTableItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addTable();
			}
		});

		addViewItem = new ToolItem(toolBar, SWT.PUSH);
		addViewItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addView();
			}
		});
		addViewItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(),
				"icons/xui_icons/add.gif"));
		addViewItem.setEnabled(false);
		addViewItem.setText("视图");

		removeTableItem = new ToolItem(toolBar, SWT.PUSH);
		removeTableItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(),
				"icons/xui_icons/remove.gif"));
		removeTableItem.setText("删除");
		removeTableItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeSelectedTables(e);
			}
		});

		tableViewer = new DataSetTableViewer(composite_tab, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
		tableViewer = new DataSetTableViewer(composite_tab, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
		// Bound to the tableDataSet that initModel just created; reset rebinds it after replacing
		// that object.
		tableViewer.setDataSet(tableDataSet);

		tablesTable = tableViewer.getTable();
		tablesTable.setLinesVisible(true);
		tablesTable.setLayoutData(BorderLayout.CENTER);
		// Keeps the single name column stretched to the table's width.
		addColumnResizeListener(tablesTable);

		// XX表的关系 中间
		Composite composite_before_relation = new Composite(sashForm_before, SWT.NONE);
		composite_before_relation.setLayout(new BorderLayout(0, 0));

		SashForm sashForm_after = new SashForm(composite_before_relation, SWT.VERTICAL);
		// 概念
		Composite composite_concept = new Composite(sashForm_after, SWT.NONE);
		composite_concept.setLayout(new BorderLayout(0, 0));

		ToolBar toolBar_2 = new ToolBar(composite_concept, SWT.FLAT | SWT.RIGHT);
		toolBar_2.setLayoutData(BorderLayout.NORTH);

		// 添加概念按钮
		addConceptItem = new ToolItem(toolBar_2, SWT.PUSH);
		addConceptItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(),
				"icons/xui_icons/add.gif"));
		addConceptItem.setText("添加概念");
		addConceptItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addConcept();
			}
		});

		removeConceptItem = new ToolItem(toolBar_2, SWT.PUSH);
		removeConceptItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(),
				"icons/xui_icons/remove.gif"));
		removeConceptItem.setText("删除概念");
		removeConceptItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeConcept();
			}
		});

		conceptViewer = new DataSetTableViewer(composite_concept, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
		conceptTable = conceptViewer.getTable();
		conceptTable.setLinesVisible(true);
		conceptTable.setHeaderVisible(true);
		conceptTable.setLayoutData(BorderLayout.CENTER);
		// Until a table is selected, the concept and relation viewers show the default ontology's
		// data sets.
		conceptViewer.setDataSet(defaultOntology.getCptDataset());

		TabFolder tabFolder = new TabFolder(sashForm_after, SWT.NONE);

		TabItem tbtmNewItem = new TabItem(tabFolder, SWT.NONE);
		tbtmNewItem.setText("关系");

		TabItem indexTabItem = new TabItem(tabFolder, SWT.NONE);
		indexTabItem.setText("索引");

		Composite composite_relation = new Composite(tabFolder, SWT.NONE);
		tbtmNewItem.setControl(composite_relation);
		composite_relation.setLayout(new BorderLayout(0, 0));

		ToolBar tool_relation = new ToolBar(composite_relation, SWT.FLAT | SWT.RIGHT);
		tool_relation.setLayoutData(BorderLayout.NORTH);

		addRelationItem = new ToolItem(tool_relation, SWT.PUSH);
		addRelationItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(),
				"icons/xui_icons/add.gif"));
		addRelationItem.setText("添加关系");
		addRelationItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addRelation();
			}
		});

		removeRelationItem = new ToolItem(tool_relation, SWT.PUSH);
		removeRelationItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(),
				"icons/xui_icons/remove.gif"));
		removeRelationItem.setText("删除关系");
		removeRelationItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeRelation();
			}
		});

		relationViewer = new DataSetTableViewer(composite_relation, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
		relationTable = relationViewer.getTable();
		relationTable.setLinesVisible(true);
		relationTable.setHeaderVisible(true);
		relationTable.setLayoutData(BorderLayout.CENTER);
		relationViewer.setDataSet(defaultOntology.getDefaultRelDataset());
		
		// Created without SWT.MULTI, so only one index row can be selected; it starts with an
		// index set built here and is rebound when a table is added or selected.
		indexViewer = new DataSetTableViewer(tabFolder, SWT.FULL_SELECTION | SWT.BORDER);
		Table indexTable = indexViewer.getTable();
		indexTabItem.setControl(indexTable);
		indexTable.setLinesVisible(true);
		indexTable.setHeaderVisible(true);
		indexViewer.setDataSet(createIndexDataSet());
		
		// One combo entry for each data source instance element in the wizard's model, taken from
		// its dsName attribute.
		List<Element> list = ((D2oWizard) this.getWizard()).getDsModel().getDatasourceInstances();
		for (Element element : list) {
			String dsName = element.attributeValue("dsName");
			dataSourceCombo.add(dsName);
		}

		// Ratios: the table list gets 180 of 580 parts of the width (about 31%), and the concept
		// area gets 150 of 480 parts of the right-hand height.
		sashForm_before.setWeights(new int[] { 180, 400 });
		sashForm_after.setWeights(new int[] { 150, 330 });

		// Registers handlers on the three tables created above and on the wizard's config model,
		// so it must follow their creation.
		bindListeners();

		setHelp();
		// A non-null message also marks the page incomplete (see updateStatus), so Next stays
		// blocked until a data source is chosen.
		updateStatus("请选择数据源！", IMessageProvider.INFORMATION);
		// Removal, concept and relation buttons stay off until a table is selected.
		SWTUtil.setEnabled(false, removeTableItem, addConceptItem, removeConceptItem, addRelationItem, removeRelationItem);
	}

	/**
	 * Copies the chosen data source's driver, URL, user, password and catalog into the wizard's
	 * config model, then resets the page. Nothing happens when the combo text equals
	 * currentDsName, so choosing the same source again keeps the current mapping.
	 */
	private void onDataSourceChanged() {
		String dsName = dataSourceCombo.getText();
		if (!dsName.equals(currentDsName)) {
			D2oWizard wiz = (D2oWizard) this.getWizard();

			String driver = wiz.getDsModel().getDriverclasByDsname(dsName);
			String url = wiz.getDsModel().getUrlByDsname(dsName);
			String userName = wiz.getDsModel().getUernameByDsname(dsName);
			String password = wiz.getDsModel().getPasswordByDsname(dsName);
			String catalog = wiz.getDsModel().getDbNameByDsname(dsName);

			// For drivers whose class name contains "oracle" in any case, the catalog is cleared
			// and the schema becomes the user name; every other driver gets the schema "dbo".
			if (driver.toLowerCase().contains("oracle")) {
				catalog = "";
			}

			if (driver.toLowerCase().contains("oracle")) {
				wiz.getD2oCfgModel().setSchema(userName);
			} else {
				wiz.getD2oCfgModel().setSchema("dbo");
			}
			wiz.getD2oCfgModel().setDriver(driver);
			wiz.getD2oCfgModel().setUrl(url);
			wiz.getD2oCfgModel().setUser(userName);
			wiz.getD2oCfgModel().setPassword(password);
			wiz.getD2oCfgModel().setCatalog(catalog);

			// The reset clears the previous source's tables, ontologies and the static counters
			// before the new name is recorded.
			this.reset();
			// loadTables, loadColumns and openTableSelector read this wizard value to open their
			// connections.
			wiz.setDsName(dsName); // 需要设置到wizard
			currentDsName = dsName;

			updateStatus("请选择需要映射的表！", IMessageProvider.INFORMATION);
		}
	}

	/**
	 * 帮助文档
	 */
	private void setHelp() {
		Control theControl = getControl();
		HelpUtil.setHelp(theControl, "com.callavel.studio.d2o2");
	}

	/**
	 * 为选中的概念添加字段映射关系
	 */
	private void addRelation() {

		// Only the first selected concept is used; its name keys the relation set in the table's
		// relation map.
		if (conceptTable.getSelection().length < 1) {
			MessageDialog.openInformation(this.getShell(), "提示", "请选择一条概念记录！");
			return;
		} else {
			ReverseOntology ontology = ontologies.get(selectedTable);
			if (ontology != null) {
				DataRecord dr = (DataRecord) conceptTable.getSelection()[0].getData();
				String cptName = dr.getString("cptName");

				DataSet relDataSet = (DataSet) ontology.getRelationMap().get(cptName);
				// Names of fields already mapped to this concept; they are passed with the name
				// column to removeByCondition before the column list is shown in the selector.
				List<DataRecord> drList = relDataSet.getData();
				List<String> fieldNameList = new ArrayList<String>();
				for (DataRecord record : drList) {
					String fieldName = record.getString("fieldName");
					fieldNameList.add(fieldName);
				}

				try {
					// Any failure while loading columns or adding rows is caught below and only
					// printed, leaving rows added before the failure in place.
					DataSet ds = loadColumns(selectedTable);

					ds.removeByCondition("name", null, fieldNameList);
					CommonSelectorDialog selectDlg = new CommonSelectorDialog(this.getShell(), "选择映射字段");

					selectDlg.setDataSet(ds);
					selectDlg.setInitialSize(620, 500);
					selectDlg.open();

					if (selectDlg.getReturnCode() == Window.OK) {
						@SuppressWarnings("rawtypes")
						List selections = selectDlg.getSelections();
						for (int i = 0; i < selections.size(); i++) {
							DataRecord selection = (DataRecord) selections.get(i);

							String name = selection.getString("name");
							String fieldName = identity(name);
							// The sqlType cell holds the JDBC type code written by loadColumns and
							// is parsed back to an int; for a NUMBER(22,0) column that code is
							// java.sql.Types.INTEGER, which is then converted to a type name.
							String type = SqlTypeConfig.convert(Integer.parseInt(selection.getString("sqlType")));
							// Boolean.valueOf yields true only for "true" ignoring case, so the
							// empty pk cell gives false.
							boolean pk = Boolean.valueOf(selection.getString("pk"));

							String length = selection.getString("size");
							String precision = selection.getString("decimalDigits");
							String nullability = selection.getString("required");
							String remark = selection.getString("remarks");
							DataSet ds1 = (DataSet) ontology.getRelationMap().get(cptName);
							// Row order: field name, type, column name, pk flag ("true" or ""),
							// type again, length, precision, not-null flag, remark.
							Object[] ob = new Object[] { fieldName, type, name, pk ? "true" : "", type, length, precision, nullability, remark };
							ds1.addRecord(ob);
						}

						// Rebinding the viewer makes it show the rows just added.
						relationViewer.setDataSet((DataSet) ontology.getRelationMap().get(cptName));

					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
		}
	}

	/**
	 * Builds the selector's data set with the selection column from DSUtil first, so every record
	 * array starts with "" for it. Columns are read for the schema named by the connection's user
	 * name, and the connection comes from the shared cache.
	 */
	private DataSet loadColumns(String tableName) throws Exception {
		DataSet ds = new DataSet();
		DSUtil.createSelectedColumn(ds);
		ds.addColumn("name").setLength(130).setHeader("字段名").setSearchField(true);
		ds.addColumn("type").setLength(80).setHeader("类型");
		ds.addColumn("pk").setLength(70).setHeader("是否主键");
		ds.addColumn("sqlType").setVisible(false);
		ds.addColumn("size").setLength(50).setHeader("长度");
		ds.addColumn("decimalDigits").setLength(50).setHeader("精度");
		ds.addColumn("required").setLength(50).setHeader("非空");
		ds.addColumn("remarks").setLength(90).setHeader("备注");

		Connection conn = this.getConnection((((D2oWizard) this.getWizard()).getDsName()));
		IDBService dbService = AbstractDBService.getService(conn);
		List<TableColumn> columns = dbService.getColumns(conn, conn.getMetaData().getUserName(), tableName, true);
		for (TableColumn col : columns) {
			int size = 0, decimalDigits = 0;
			// Size and decimal digits are read only for types the service reports as showing a
			// size; for other types both stay 0 and appear as empty cells.
			if (dbService.isVisibleColumnSize(col.getTypeName())) {
				size = col.getColumnSize();
				decimalDigits = col.getDecimalDigits();
			}
			String columnTypeName = col.getTypeName();
			int dataType = col.getDataType();
			
			// NUMBER(22,0) 按整数处理
			if (columnTypeName.toUpperCase().equals("NUMBER") && size == 22 && decimalDigits == 0) {
				columnTypeName = "INTEGER";
				dataType = java.sql.Types.INTEGER;
			}

			// Zero sizes and digits are written as "", so they show as blank rather than 0.
			ds.addRecord(new Object[] { "", col.getColumnName(), columnTypeName, col.isPrimaryKey() ? "true" : "",
					dataType, size > 0 ? size : "", decimalDigits > 0 ? decimalDigits : "", col.isNotNull() ? "true" : "",
					col.getRemarks() });
		}
		return ds;
	}

	/**
	 * The relation field name is the column name unchanged.
	 */
	private String identity(String name) {
		return name;
	}

	/**
	 * 删除选中概念下选中的关系
	 */
	private void removeRelation() {

		// Both a concept and a relation row must be selected; the rows removed are the relation
		// set's own selected records for the first selected concept.
		if (conceptTable.getSelection().length < 1) {
			MessageDialog.openInformation(this.getShell(), "提示", "请选择一条概念记录！");
			return;
		}

		if (relationTable.getSelection().length < 1) {
			MessageDialog.openInformation(this.getShell(), "提示", "请选择要删除的关系记录！");
			return;
		} else {
			ReverseOntology ontology = ontologies.get(selectedTable);
			if (ontology != null) {
				TableItem[] concepts = conceptTable.getSelection();
				if (concepts.length > 0) {
					DataRecord dr = (DataRecord) concepts[0].getData();
					String cptName = dr.getString("cptName");
					Map<String, DataSet> relMap = ontology.getRelationMap();
					List<DataRecord> delRecords = ((DataSet) relMap.get(cptName)).getSelectedRecord();
					for (DataRecord r : delRecords) {
						((DataSet) relMap.get(cptName)).remove(r);
					}
					relationViewer.setDataSet((DataSet) relMap.get(cptName));
				}
				// Removal stays disabled until another relation row is selected (see the relation
				// table listener).
				SWTUtil.setEnabled(false, removeRelationItem);
			}
		}
	}

	/**
	 * Upper-cases only the first character, for example "order" becomes "Order"; an empty string
	 * makes charAt throw StringIndexOutOfBoundsException.
	 */
	private String capitalize(String str) {
		return String.valueOf(str.charAt(0)).toUpperCase() + str.substring(1);
	}

	/**
	 * 为选中的表添加概念
	 */
	private void addConcept() {
		// The new concept is named from the selected table and added as {name, "", "String", ""},
		// then selected in the concept table.
		ReverseOntology ontology = ontologies.get(selectedTable);
		if (ontology != null) {
			String cptName = uniqueConceptName(capitalize(selectedTable));

			DataRecord dr = ontology.getCptDataset().addRecord(new Object[] { cptName, "", "String", "" });
			conceptViewer.setDataSet(ontology.getCptDataset());
			conceptTable.deselectAll();
			int index = ontology.getCptDataset().getData().indexOf(dr);
			conceptTable.setEnabled(true);
			conceptTable.select(index);

			DataSet defDataset = ontology.getDefaultRelDataset();
			Map<String, DataSet> relMap = ontology.getRelationMap();
			// The first concept of a table gets the ontology's default relation set, provided no
			// concept already holds it; later concepts get a fresh set. For table "order", the
			// concept "Order" receives the default set and a second concept "Order1" a new one.
			if (!relMap.containsKey(cptName) && !relMap.containsValue(defDataset)) {
				relMap.put(cptName, defDataset);
			} else if (!relMap.containsKey(cptName)) {
				relMap.put(cptName, ontology.newRelDataSet());
			}

			DataSet ds = (DataSet) ontology.getRelationMap().get(cptName);
			relationViewer.setDataSet(ds);
			ontology.getCptDataset().getSelectedRecord().clear();
			((D2oWizard) this.getWizard()).getD2oCfgModel().fireModelChanged(new ModelEvent(this, ModelEvent.D2O_CONCEPTS_CHANGED));
			SWTUtil.setEnabled(true, removeConceptItem, addRelationItem);
		} else {
			MessageDialog.openInformation(this.getShell(), "提示", "请选择要反向映射的表！");
		}
	}

	/**
	 * If any concept in the viewer's current set begins with the base name, the static counter is
	 * appended and advanced. With conceptSeq at 1 and "Order" present, the result is "Order1" and
	 * the counter moves to 2; because the counter is shared across tables, a later clash for
	 * "Item" gives "Item2". Prefix matching means an existing "OrderLine" also counts as a clash
	 * for "Order".
	 */
	private String uniqueConceptName(String name) {
		List<DataRecord> records = conceptViewer.getDataSet().getData();
		for (DataRecord r : records) {
			String cname = r.getString("cptName");
			if (cname.startsWith(name)) {
				return name + (conceptSeq++);
			}
		}
		return name;
	}

	/**
	 * 删除选中的概念及其关系
	 */
	private void removeConcept() {
		// Every selected concept is removed and the rows of its relation set are cleared in place,
		// while the relation map keeps the emptied set under the concept's name.
		if (conceptTable.getSelection().length < 1) {
			MessageDialog.openInformation(this.getShell(), "提示", "请选择一条概念记录！");
			return;
		}
		ReverseOntology ontology = ontologies.get(selectedTable);
		if (ontology != null) {
			DataSet ds = ontology.getCptDataset();
			TableItem[] concepts = conceptTable.getSelection();
			for (TableItem item : concepts) {
				DataRecord dr = (DataRecord) item.getData();
				String cptName = dr.getString("cptName");

				ds.remove(dr);

				Map<String, DataSet> relMap = ontology.getRelationMap();
				((DataSet) relMap.get(cptName)).getData().clear();
				relationViewer.setDataSet((DataSet) relMap.get(cptName));
			}

			conceptViewer.setDataSet(ds);
			((D2oWizard) this.getWizard()).getD2oCfgModel().fireModelChanged(new ModelEvent(this, ModelEvent.D2O_CONCEPTS_CHANGED));
		}
		// Runs even when no ontology was found for selectedTable.
		SWTUtil.setEnabled(false, removeConceptItem, addRelationItem, removeRelationItem);
	}

	/**
	 * 绑定监听
	 * 
	 */
	private void bindListeners() {
		// xx表选择的监听（用于关系显示）
		tablesTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Reads the table data set's first selected record rather than the clicked item,
				// records it as selectedTable and rebinds the index, concept and default relation
				// viewers to that table's ontology.
				String tableName = ((DataRecord) tableDataSet.getSelectedRecord().get(0)).getString("name");
				selectedTable = tableName;
				ReverseOntology ro = (ReverseOntology) ontologies.get(tableName);
				indexViewer.setDataSet(ro.getIndexDataSet());
				conceptViewer.setDataSet(ro.getCptDataset());
				relationViewer.setDataSet(ro.getDefaultRelDataset());
				SWTUtil.setEnabled(true, removeTableItem, addConceptItem);
			}
		});

		// 概念选择的监听（同步关系显示）
		conceptTable.addSelectionListener(new SelectionAdapter() {
			// Shows the first selected concept's relation set when the map has one, and leaves
			// relation removal off until a relation row is picked.
			public void widgetSelected(SelectionEvent e) {
				ReverseOntology ontology = ontologies.get(selectedTable);
				if (ontology != null) {
					DataSet ds = ontology.getCptDataset();
					List<DataRecord> selection = ds.getSelectedRecord();
					if (selection.size() > 0) {
						DataRecord dr = (DataRecord) selection.get(0);
						String cptName = dr.getString("cptName");
						DataSet relds = (DataSet) ontology.getRelationMap().get(cptName);
						if (relds != null) {
							relationViewer.setDataSet(relds);
						}
					}
					SWTUtil.setEnabled(true, removeConceptItem, addRelationItem);
					SWTUtil.setEnabled(false, removeRelationItem);
				}
			}
		});

		relationTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				SWTUtil.setEnabled(true, removeRelationItem);
			}
		});

		// 注册监听
		final D2oWizard wizard = ((D2oWizard) this.getWizard());

		// A D2O_DS_CHANGED event resets the page, a change of data source name resets the wizard
		// manager's configuration, and every event is then validated.
		wizard.getD2oCfgModel().addListener(new D2oConfigModelListener() {

			public void modelChanged(ModelEvent e) {
				// 新配置下清空当前页面
				if (e.getEventType() == ModelEvent.D2O_DS_CHANGED) {
					D2oTableToOntologyWizardPage.this.reset();
				}
				// 配置数据源改变，重置所有配置
				if (!e.getNewDsName().equals(e.getOldDsName())) {
					wizard.getD2oManager().resetConfig();
				}
				validate(e);
			}
		});
	}

	/**
	 * 
	 * 重置配置
	 * 
	 */
	public void reset() {
		// Besides clearing this page, it resets the static firstTable flag and conceptSeq counter,
		// which other instances share. initModel builds new table and default-ontology objects, so
		// the three viewers are rebound to them.
		ontologies.clear();
		firstTable = true;
		conceptSeq = 1;
		selectedTable = null;
		initModel();

		tableViewer.setDataSet(tableDataSet);
		conceptViewer.setDataSet(defaultOntology.getCptDataset());
		relationViewer.setDataSet(defaultOntology.getDefaultRelDataset());

		SWTUtil.setEnabled(false, removeTableItem, addConceptItem, removeConceptItem, addRelationItem, removeRelationItem);

	}

	/**
	 * 移除选取的数据表，即xx表列表以及映射以及关联的关系、概念等
	 */
	@SuppressWarnings("unchecked")
	private void removeSelectedTables(SelectionEvent e) {
		// For each selected table, the record is removed, each concept's relation rows are
		// cleared, then the concept rows and relation map are cleared and the ontology is dropped.
		// firstTable is not restored, so a table added later gets a new ReverseOntology rather
		// than the default one.
		TableItem[] tableItems = tablesTable.getSelection();
		if (tableItems.length < 1) {
			MessageDialog.openInformation(this.getShell(), "提示", "请选择要删除的表！");
			return;
		} else {
			for (TableItem tableItem : tableItems) {
				DataRecord dr = (DataRecord) tableItem.getData();
				tableDataSet.remove(dr);

				String tableName = dr.getString("name");
				ReverseOntology reverseOntology = ontologies.get(tableName);
				DataSet conceptDs = reverseOntology.getCptDataset();

				for (DataRecord r : (List<DataRecord>) conceptDs.getData()) {
					String conceptName = r.getString("cptName");
					DataSet defaultDS = (DataSet) reverseOntology.getRelationMap().get(conceptName);
					defaultDS.getData().clear();
					relationViewer.setDataSet(defaultDS);
				}
				conceptDs.getData().clear();
				conceptViewer.setDataSet(conceptDs);
				reverseOntology.getRelationMap().clear();
				ontologies.remove(tableName);
			}

			tableViewer.refresh();
			// The index viewer is cleared directly because no table stays selected after removal.
			this.indexViewer.getTable().removeAll();

			((D2oWizard) this.getWizard()).getD2oCfgModel()
					.fireModelChanged(new ModelEvent(this, ModelEvent.D2O_TABLES_CHANGED));

		}
		SWTUtil.setEnabled(false, removeTableItem, addConceptItem, removeConceptItem, addRelationItem, removeRelationItem);
	}

	/**
	 * 已经添加过的表不应该再出现在表选择列表中
	 */
	public List<String> excludeTableList() {
		List<String> list = new ArrayList<String>();
		List<DataRecord> records = tableDataSet.getData();
		for (DataRecord r : records) {
			String name = r.getString("name");
			list.add(name);
		}
		return list;
	}

	/**
	 * 阻塞正在添加表，等待其他任务（表加载）完成
	 * 
	 */
	private void waitForTableLoad() {
		// ProgressMonitorDialog.run with fork set runs the polling loop outside the UI thread
		// while keeping the UI event loop going, which lets the scheduled UIJob run loadTables on
		// the UI thread meanwhile.
		Shell parent = new Shell(getShell(), SWT.DIALOG_TRIM);
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(parent);
		dialog.setBlockOnOpen(false);

		try {
			dialog.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在获取表信息.....", IProgressMonitor.UNKNOWN);
					try {
						// Each pass stores the monitor's cancel state in loadCancelled, and the
						// loop polls every 500 ms until loading is done or the user cancels.
						while (!loadDone && !(loadCancelled = monitor.isCanceled()))
							Thread.sleep(500);
					} finally {
						monitor.done();
					}
				}
			});
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * 添加视图
	 */
	private void addView() {
		openTableSelector("VIEW");
	}

	/**
	 * 添加表
	 */
	private void addTable() {
		openTableSelector("TABLE");
	}

	/**
	 * 打开表选择框，增加选择的表
	 */
	private void openTableSelector(final String type) {
		// Loads candidates of the given JDBC table type ("TABLE" or "VIEW"), waits for the load,
		// lets the user pick, then adds each pick to tableDataSet with its index set and ontology.
		final D2oWizard wiz = (D2oWizard) this.getWizard();
		if (wiz.getDsName() == null || wiz.getDsName().equals("")) {
			MessageDialog.openWarning(this.getShell(), "提示", "请选择数据源！");
			return;
		}
		List<String> list = excludeTableList();
		final Shell shell = StudioPlugin2.getShell();
		final CommonSelectorDialog selectDlg = new CommonSelectorDialog(shell, "选择表");

		// On failure the job shows and logs the error and nulls tableList; loadDone is set either
		// way so the wait loop ends.
		UIJob getTableJob = new UIJob("正在进行模型编译......") {

			/**
			 * load tables.
			 */
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				try {
					loadTables(type);
				} catch (Exception e) {
					MessageDialog.openError(getShell(), "获取表信息失败，请检查数据源配置。", e.getMessage() + "");
					e.printStackTrace();
					LogUtil.error("反向生成本体：获取表信息失败，请检查数据源配置。", e);
					tableList = null;
				}
				loadDone = true;
				return Status.OK_STATUS;
			}
		};
		// Cleared before scheduling, so a true loadDone left by an earlier load cannot end the
		// wait at once.
		loadDone = false;
		loadCancelled = false;
		getTableJob.schedule();

		waitForTableLoad();
		// Stops when the user cancelled the wait or the load failed.
		if (loadCancelled || tableList == null) {
			return;
		}

		tableList.removeByCondition("name", null, list);
		selectDlg.setDataSet(tableList);
		selectDlg.setInitialSize(500, 400);
		selectDlg.open();
		if (selectDlg.getReturnCode() == Window.OK) {
			@SuppressWarnings("rawtypes")
			List selections = selectDlg.getSelections();
			String moduleName = wiz.getModuleName();

			// If no connection or service can be had, dbService stays null; the tables are still
			// added, only without indexes.
			Connection connection = null;
			IDBService dbService = null;
			try {
				connection = this.getConnection((((D2oWizard) this.getWizard()).getDsName()));
				dbService = AbstractDBService.getService(connection);
			} catch (Exception e) {
				LogUtil.error("获取表索引失败", e);
			}

			for (int i = 0; i < selections.size(); i++) {
				DataRecord selection = (DataRecord) selections.get(i);
				String tableName = selection.getString("name");
				String tableRemark = selection.getString("remarks");
				tableDataSet.addRecord(new Object[] { tableName });

				DataSet indexDataSet = createIndexDataSet();
				// Indexes are read only for tables, so views get an empty index set.
				if (dbService != null && "TABLE".equals(type)) {
					try {
						Map<String, Index> indexes = dbService.getIndexes(connection, connection.getMetaData().getUserName(),
								tableName);
						for (String name : indexes.keySet()) {
							Index index = indexes.get(name);
							indexDataSet.addRecord(new String[] { name, index.getType(), index.getFields() });
						}
					} catch (Exception e) {
						LogUtil.error("获取表索引失败", e);
					}
				}

				// Only the first pick of the first batch after a reset reuses defaultOntology,
				// whose data sets the viewers already show. Picking A and B after a reset binds A
				// to defaultOntology and creates a new ontology for B; a later C also gets a new
				// one.
				if (firstTable && i == 0) {
					defaultOntology.setTblName(tableName);
					defaultOntology.setD2oCfgModel(wiz.getD2oCfgModel());
					defaultOntology.setCptViewer(conceptViewer);
					defaultOntology.setD2oTableToOntologyWizardPage(this);
					defaultOntology.setModuleName(moduleName);
					defaultOntology.setTableRemarks(tableRemark);
					defaultOntology.setIndexDataSet(indexDataSet);
					indexViewer.setDataSet(indexDataSet);//显示到界面
					ontologies.put(tableName, defaultOntology);
					firstTable = false;
				} else {
					ReverseOntology refontology = new ReverseOntology(tableName, tableRemark, wiz.getD2oCfgModel(), this);
					refontology.setCptViewer(conceptViewer);
					refontology.setD2oTableToOntologyWizardPage(this);
					refontology.setModuleName(moduleName);
					refontology.setIndexDataSet(indexDataSet);
					ontologies.put(tableName, refontology);
				}
			}

			tableViewer.refresh();

			// When nothing is selected, the first row is selected and selectedTable set directly;
			// SWT's setSelection sends no selection event, so the table listener does not run
			// here.
			if (tableDataSet.getData().size() > 0 && tableDataSet.getSelectedRecord().size() == 0) {
				selectedTable = ((DataRecord) tableDataSet.getData().get(0)).getString("name");
				tablesTable.setSelection(tablesTable.getItem(0));
			}

			// The concept buttons are enabled only when at least one table was picked.
			if (selections.size() > 0) {
				SWTUtil.setEnabled(true, removeTableItem, addConceptItem);
				updateStatus("请添为表添加映射的概念！", IMessageProvider.INFORMATION);
			}
		}

	}

	/**
	 * 获取数据库表
	 */
	private DataSet loadTables(String tableType) throws Exception {
		// Lists tables of the given type in the schema named by the connection's user name, asking
		// the service once per table for its remark. The result is stored in tableList as well as
		// returned, and the UI job relies on that field.
		DataSet ds = new DataSet();
		DSUtil.createSelectedColumn(ds);
		ds.addColumn("name").setLength(200).setHeader("表名").setSearchField(true);
		ds.addColumn("remarks").setLength(200).setHeader("备注");

		Connection conn = this.getConnection((((D2oWizard) this.getWizard()).getDsName()));
		IDBService dbService = AbstractDBService.getService(conn);
		String schema = conn.getMetaData().getUserName();
		List<com.callavel.db.model.Table> tables = dbService.getTables(conn, schema, new String[] { tableType });
		for (com.callavel.db.model.Table t : tables) {
			String remark = dbService.getTableRemarks(conn, schema, t.getTableName());
			ds.addRecord(new Object[] { "", t.getTableName(), remark });
		}
		this.tableList = ds;
		return tableList;
	}

	/**
	 * 初始化模型
	 * 
	 */
	private void initModel() {
		// Data-changed events stay off while the name column is set up and are switched back on
		// afterwards.
		tableDataSet = new DataSet();
		tableDataSet.setFireDataChangedEvent(false);
		tableDataSet.setDisplayStyle(1);
		tableDataSet.addColumn("name", "name", "string").setTreeColumn(true).setImage("table.png");

		tableDataSet.setFireDataChangedEvent(true);
		defaultOntology = new ReverseOntology(this);
	}

	/**
	 * 验证表映射以及字段映射
	 * 
	 * @param evt
	 *            收集的事件
	 */
	public void validate(ModelEvent evt) {
		// Only table and concept changes are checked, walking the tables in the order they were
		// added. The first table with no concept stops with a message. A table with more than one
		// concept needs a discriminator column and value on every concept: with concepts "Order"
		// and "Order1" where "Order1" has no disColumn, the message names "Order1". A table with a
		// single concept needs neither.
		final String ERROR_UNSPECIFIED_TABLE = "请选择需要映射的表！";
		final String ERROR_UNSPECIFIED_CONCEPT = "表{0}需要添加映射的概念！";
		final String ERROR_UNSPECIFIED_COLUMN = "请指定{0}的鉴别器列！";
		final String ERROR_UNSPECIFIED_COLUMN_VALUE = "请指定{0}的鉴别器列值！";

		int type = evt.getEventType();
		if (type == ModelEvent.D2O_TABLES_CHANGED || type == ModelEvent.D2O_CONCEPTS_CHANGED) {
			List<DataRecord> tableDataSetDatas = tableDataSet.getData();
			// 校验概念
			for (DataRecord tableRecord : tableDataSetDatas) {
				String tableName = tableRecord.getString("name");
				ReverseOntology ontology = (ReverseOntology) ontologies.get(tableName);
				if (ontology != null) {
					int conceptSize = ontology.getCptDataset().getData().size();
					if (conceptSize < 1) {
						updateStatus(ERROR_UNSPECIFIED_CONCEPT.replace("{0}", String.valueOf(tableName)), IMessageProvider.INFORMATION);
						return;
					} else {
						updateStatus(null, IMessageProvider.NONE);
						if (conceptSize > 1) {
							List<DataRecord> conceptList = ontology.getCptDataset().getData();
							for (DataRecord conceptRecord : conceptList) {
								final String cptName = conceptRecord.getString("cptName");
								final String disColumn = conceptRecord.getString("disColumn");
								final String disColumnValue = conceptRecord.getString("disColumnValue");
								if (disColumn == null || "".equals(disColumn)) {
									updateStatus(ERROR_UNSPECIFIED_COLUMN.replace("{0}", String.valueOf(cptName)), IMessageProvider.ERROR);
									return;
								} else {
									updateStatus(null, IMessageProvider.NONE);
									if (disColumnValue == null || "".equals(disColumnValue)) {
										updateStatus(ERROR_UNSPECIFIED_COLUMN_VALUE.replace("{0}", String.valueOf(cptName)), IMessageProvider.ERROR);
										return;
									} else {
										updateStatus(null, IMessageProvider.NONE);
									}
								}
							}
						}
					}
				}
			}

		}

		// 无表时
		if (type == ModelEvent.D2O_TABLES_CHANGED) {
			// An emptied table list sets its own message; otherwise the message is cleared and the
			// page completes.
			if (tableDataSet.getData().size() == 0) {
				updateStatus(ERROR_UNSPECIFIED_TABLE, IMessageProvider.INFORMATION);
				return;
			} else {
				updateStatus(null, IMessageProvider.NONE);
			}
		}
	}

	/**
	 * On a relations change, builds a ReverseOntologyAnalyzer from the page's table map and the
	 * config model and gives it the wizard's manager; other events do nothing.
	 */
	public void validatePk(ModelEvent evt) {
		// 关系改变时，用当前的表映射创建分析器
		if (evt.getEventType() == ModelEvent.D2O_RELATIONS_CHANGED) {
			D2oWizard wizard = (D2oWizard) this.getWizard();
			new ReverseOntologyAnalyzer(this.getTableMap(), wizard.getD2oCfgModel()).setD2oManager(wizard.getD2oManager());
		}
	}

	/**
	 * The page is complete only when the message is null, so informational prompts block Next as
	 * well as errors.
	 */
	public void updateStatus(String message, int messageType) {
		setMessage(message, messageType);
		setPageComplete(message == null);
	}

	/**
	 * Reuses the cached connection for the name and opens a new one through ConnectionUtil when it
	 * is missing or closed; errors from opening propagate to the caller.
	 */
	public Connection getConnection(String dsName) throws Exception {
		Connection conn = (Connection) connections.get(dsName);
		if (conn == null || conn.isClosed()) {
			connections.put(dsName, ConnectionUtil.getConnectionByDsName(dsName));
		}
		return (Connection) connections.get(dsName);
	}

	/**
	 * Columns name, type and fields, in the order of the String arrays that openTableSelector adds
	 * for each index.
	 */
	private DataSet createIndexDataSet() {
		DataSet ds = new DataSet();
		ds.addColumn("name").setHeader("索引名").setLength(150);
		ds.addColumn("type").setHeader("类型").setLength(80);
		ds.addColumn("fields").setHeader("字段").setLength(180);
		return ds;
	}

	private void addColumnResizeListener(final Table table) {
		table.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				// Column 0 gets the table width minus 22 when the vertical scroll bar shows, else
				// minus 4, but never below 50: a 300-pixel table with a scroll bar gives 278, and
				// a 40-pixel table gives 50.
				int width = table.getSize().x - ((table.getVerticalBar().isVisible()) ? 22 : 4);
				if (width < 50) {
					width = 50;
				}
				table.getColumn(0).setWidth(width);
			}
		});
	}

}
