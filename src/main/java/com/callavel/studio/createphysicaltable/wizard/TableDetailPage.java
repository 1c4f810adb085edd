/*
 * Builds a wizard page that lists the tables of the wizard's selected table set on the left and
 * shows the chosen table's columns and indexes in tabs on the right. changeTableList loads the set
 * from the wizard into sourceTables, one display row per table. When the difference check box is
 * on, computeDiffs also fills diffTables by comparing each definition with the physical database
 * table. refreshTableList and fillDetails then read whichever list the check box picks, by row
 * position, so both lists must keep the table set's order and length. waitForComparison shows a
 * cancelable progress dialog that polls the jobDone flag.
 */
package com.callavel.studio.createphysicaltable.wizard;

import com.cloudgarden.resource.SWTResourceManager;
import com.callavel.db.model.Index;
import com.callavel.db.service.AbstractDBService;
import com.callavel.studio.createphysicaltable.controller.CreateTableActionController;
import com.callavel.studio.createphysicaltable.model.ColumnChangedInfo;
import com.callavel.studio.createphysicaltable.model.ColumnDisp;
import com.callavel.studio.createphysicaltable.model.CreateColumnInfoBean;
import com.callavel.studio.createphysicaltable.model.CreateIndexInfoBean;
import com.callavel.studio.createphysicaltable.model.CreateTableInfoBean;
import com.callavel.studio.createphysicaltable.model.CreateTablesBean;
import com.callavel.studio.createphysicaltable.model.IndexDisp;
import com.callavel.studio.createphysicaltable.model.TableDisp;
import com.callavel.studio.createphysicaltable.util.BeanUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TableDetailPage extends WizardPage {
	Table tableList;// 表列表
	Button diffButton;

	private Table columnTable;
	private Table indexTable;
	private Composite extraComposite;
	/**
	 * Table set taken from the wizard in changeTableList; computeDiffs reads it, so it is null
	 * until changeTableList has run.
	 */
	private CreateTablesBean tablesBean;
	/**
	 * Display rows built straight from the definitions, one per table in table-set order, with no
	 * status; used while the check box is off.
	 */
	private List<TableDisp> sourceTables = new ArrayList<TableDisp>();
	/**
	 * Display rows carrying status codes from computeDiffs, at the same positions as sourceTables;
	 * used while the check box is on.
	 */
	private List<TableDisp> diffTables = new ArrayList<TableDisp>();
	/**
	 * Written inside waitForComparison from the progress monitor's cancel state.
	 */
	private boolean cancelled = false;
	/**
	 * Polled every 500 ms by waitForComparison; the wait ends only once this turns true or the
	 * user cancels.
	 */
	boolean jobDone = false;

	boolean hasError = false;

	private CreateTableActionController actionController = new CreateTableActionController();

	protected TableDetailPage() {
		super("tableDetailPage");
		setTitle("表详细信息");
		setDescription("    您可以选择左侧列表，查看表的详细信息。");
	}

	public void createControl(Composite composite) {
		Composite container = new Composite(composite, SWT.NONE);
		setControl(container);
		// Four equal-width grid columns: the table list takes one and the tab folder spans the
		// other three.
		GridLayout gridLayout = new GridLayout();
		gridLayout.makeColumnsEqualWidth = true;
		gridLayout.numColumns = 4;
		container.setLayout(gridLayout);

		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.minimumWidth = 150;

		// Created without SWT.MULTI, so at most one row can be selected.
		tableList = new Table(container, SWT.BORDER | SWT.FULL_SELECTION);
		tableList.setHeaderVisible(true);
		tableList.setLayoutData(gridData);
		TableColumn tc = new TableColumn(tableList, SWT.LEFT);
		tc.setText("表名");
		tc.setWidth(139);

		TabFolder tabFolder = new TabFolder(container, SWT.NONE);

		gridData = new GridData();
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalSpan = 3;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		tabFolder.setLayoutData(gridData);

		TabItem columnItem = new TabItem(tabFolder, SWT.NONE);
		columnItem.setText("列");

		columnTable = new Table(tabFolder, SWT.BORDER | SWT.FULL_SELECTION);
		columnItem.setControl(columnTable);
		columnTable.setHeaderVisible(true);
		columnTable.setLinesVisible(true);

		// Cell order matches the five strings fillDetails puts in each row: name, type, primary
		// key, not-null and unique.
		TableColumn fieldName = new TableColumn(columnTable, SWT.LEFT);
		TableColumn type = new TableColumn(columnTable, SWT.LEFT);
		TableColumn isPrimaryKey = new TableColumn(columnTable, SWT.LEFT);
		TableColumn isMandatory = new TableColumn(columnTable, SWT.LEFT);
		TableColumn uniqueColumn = new TableColumn(columnTable, SWT.LEFT);
		fieldName.setText("字段名");
		type.setText("类型");
		isPrimaryKey.setText("主键");
		isMandatory.setText("必须");

		fieldName.setWidth(150);
		type.setWidth(130);
		isPrimaryKey.setWidth(70);
		isMandatory.setWidth(70);

		TabItem indexItem = new TabItem(tabFolder, SWT.NONE);
		indexItem.setText("索引");

		indexTable = new Table(tabFolder, SWT.BORDER | SWT.FULL_SELECTION);
		indexTable.setLinesVisible(true);
		indexTable.setHeaderVisible(true);
		indexItem.setControl(indexTable);

		TableColumn indexName = new TableColumn(indexTable, SWT.LEFT);
		indexName.setWidth(160);
		indexName.setText("索引名");

		TableColumn indexType = new TableColumn(indexTable, SWT.LEFT);
		indexType.setWidth(80);
		indexType.setText("类型");

		TableColumn indexField = new TableColumn(indexTable, SWT.LEFT);
		indexField.setWidth(160);
		indexField.setText("字段");

		// Fills the first cell of the last grid row, so the check box spanning the remaining three
		// columns sits under the tab folder.
		extraComposite = new Composite(container, SWT.NONE);
		GridLayout extraLayout = new GridLayout();
		extraLayout.makeColumnsEqualWidth = true;
		extraComposite.setLayout(extraLayout);

		diffButton = new Button(container, SWT.CHECK | SWT.LEFT);
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalSpan = 3;
		diffButton.setLayoutData(gridData);
		diffButton.setText("显示定义表与物理数据库表的差异");

		addListeners();
	}

	private void addListeners() {
		// Both a click and a released key refill the detail tabs, so moving through the list with
		// the keyboard updates them as well as the mouse.
		tableList.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				fillDetails(getSelectedIndex());
			}
		});
		tableList.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				fillDetails(getSelectedIndex());
			}
		});
		diffButton.addSelectionListener(new DiffButtonListener(this));
	}

	final void waitForComparison() {
		Shell shell = new Shell(this.getShell(), SWT.BORDER | SWT.CLOSE | SWT.TITLE);
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		// With blocking off, the dialog's open call returns at once, so run can open it and drive
		// the loop below.
		dialog.setBlockOnOpen(false);
		try {
			// Forked and cancelable: the polling loop runs off the UI thread and the dialog shows
			// a Cancel button; run returns after the loop ends.
			dialog.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// UNKNOWN gives an indeterminate bar, since the amount of work is not known.
					monitor.beginTask("正在比较本体定义与数据库表的差异...", IProgressMonitor.UNKNOWN);
					try {
						while (!jobDone) {
							// Records whether Cancel was pressed and stops waiting if so.
							if ((cancelled = monitor.isCanceled()))
								break;
							Thread.sleep(500);
						}
					} finally {
						// In finally so the task is closed even when sleep is interrupted.
						monitor.done();
					}
				}
			});

		} catch (InvocationTargetException e) {
			// Failures are only printed; the caller goes on as if the wait had ended.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 计算定义与数据库模型的区别
	 * 
	 * Status values: 1 = update, 2 = add, 3 = delete.
	 */
	final void computeDiffs() throws Exception {
		CreateTableWizard wizard = (CreateTableWizard) this.getWizard();
		List<CreateTableInfoBean> list = tablesBean.getTableList();

		// The empty pattern is kept if the lookup fails, and the column conversions below receive
		// it.
		String visibleColumnSizePattern = "";
		try {
			visibleColumnSizePattern = actionController.visibleColumnSizePattern(tablesBean.getDbType());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Remarks are compared further down only when the database service reports support for
			// them.
			boolean hasRemarks = AbstractDBService.getService(actionController.getConnection(wizard.getParams().get("dsName").toString())).hasRemarks();
			// Physical tables are looked up by their old names in table-set order, so result i
			// belongs to definition i.
			String[] schemas = new String[list.size()];
			String[] tableNames = new String[schemas.length];
			for (int j = 0; j < list.size(); j++) {
				schemas[j] = list.get(j).getSchema();
				tableNames[j] = list.get(j).getOldTablename();
			}
			// One list of physical columns per requested table, in request order; an empty list is
			// taken to mean the table does not exist.
			List multiColumnsList = actionController.getMultiColumns(schemas, tableNames, wizard.getParams().get("dsName").toString());
			// Rebuilt on each call so its positions stay aligned with list and sourceTables.
			diffTables.clear();
			for (int i = 0; i < multiColumnsList.size(); i++) {
				CreateTableInfoBean table = list.get(i);
				TableDisp tableDisp = new TableDisp();
				diffTables.add(tableDisp);
				List multiColumns = (List) multiColumnsList.get(i);
				if (multiColumns.size() == 0) {// 物理表不存在
					// Missing table: the table and each of its columns are marked as added (2).
					tableDisp.setTableName(table.getNewTableName());
					tableDisp.setStatus(2);
					for (CreateColumnInfoBean column : table.getColumns()) {
						ColumnDisp columnDisp = BeanUtil.convertToColumnDispFromCrateColumnInfoBean(column, visibleColumnSizePattern);
						columnDisp.setStatus(2);
						tableDisp.addColumn(columnDisp);
					}
				} else { // 物理表存在
					// Each entry of the comparison result already carries its own column status.
					List<ColumnChangedInfo> columnsDelta = actionController.getColumnChangedInfos(multiColumns, table.getColumns(), true, tablesBean, visibleColumnSizePattern, wizard
							.getParams().get("dsName").toString());
					// Names are compared ignoring case: old T_USER and new t_user shows as t_user
					// with no status change, while T_USER renamed to T_MEMBER shows as
					// T_USER->T_MEMBER with status 1.
					if (table.getNewTableName().toUpperCase().equals(table.getOldTablename().toUpperCase())) {
						tableDisp.setTableName(table.getNewTableName());
					} else {
						tableDisp.setTableName(table.getOldTablename() + "->" + table.getNewTableName());
						tableDisp.setStatus(1);
					}
					// A differing table remark marks the table as updated.
					if (hasRemarks && !table.getRemarks().equals(actionController.getTableRemarks(table.getSchema(), table.getOldTablename(), wizard.getParams().get("dsName").toString()))) {
						tableDisp.setStatus(1);
					}
					for (ColumnChangedInfo columnFDSingle : columnsDelta) {
						ColumnDisp columnDisp = BeanUtil.convertToColumnDispFromColumnChangeInfo(columnFDSingle, visibleColumnSizePattern);
						tableDisp.addColumn(columnDisp);
						// Any added, changed or deleted column marks the table as updated; other
						// column statuses leave it as it is.
						switch (columnDisp.getStatus()) {
						case 1:
						case 2:
						case 3:
							tableDisp.setStatus(1);
							break;
						default:
							break;
						}
					}
				}
			}
			// Second pass, over indexes; it reads diffTables by the same position i, so the first
			// pass must have produced one entry per table.
			for (int i = 0; i < list.size(); i++) {// 索引
				TableDisp tableDisp = diffTables.get(i);
				CreateTableInfoBean table = list.get(i);
				Map<String, Index> indexes = new HashMap<String, Index>();
				// A table marked as added has no physical indexes to fetch, so its map stays
				// empty.
				if (tableDisp.getStatus() != 2) {
					indexes = actionController.getIndexes(table.getSchema(), table.getOldTablename(), wizard.getParams().get("dsName").toString());
				}

				// Definition index names, kept for the deleted-index check below.
				Set<String> indexNames = new HashSet<String>();
				for (CreateIndexInfoBean index : table.getIndexes()) {
					indexNames.add(index.getName());
					IndexDisp indexDisp = new IndexDisp();
					tableDisp.addIndex(indexDisp);
					indexDisp.setName(index.getName());
					indexDisp.setType(index.getType());
					indexDisp.setFields(index.getFields());
					if (tableDisp.getStatus() == 2) {
						indexDisp.setStatus(2);
					} else {
						// Indexes are matched by exact name, but fields and type are compared
						// ignoring case: fields ID against id count as unchanged, while a
						// different type marks the index 1 and the table 1.
						Index dbIndex = indexes.get(index.getName());
						if (dbIndex == null) {// 新增的
							indexDisp.setStatus(2);
							tableDisp.setStatus(1);
						} else if (!(index.getFields().equalsIgnoreCase(dbIndex.getFields()) && index.getType().equalsIgnoreCase(dbIndex.getType()))) {// 有修改的
							indexDisp.setStatus(1);
							tableDisp.setStatus(1);
						}
					}
				}
				// 删除的索引
				for (String indexName : indexes.keySet()) {
					// A database index whose name no definition index carries is listed as deleted
					// (3); this runs only for tables at status 0 or 1, never for added ones.
					if ((tableDisp.getStatus() == 0 || tableDisp.getStatus() == 1) && !indexNames.contains(indexName)) {
						Index dbIndex = indexes.get(indexName);
						IndexDisp indexDisp = new IndexDisp();
						tableDisp.addIndex(indexDisp);
						indexDisp.setName(indexName);
						indexDisp.setType(dbIndex.getType());
						indexDisp.setFields(dbIndex.getFields());
						indexDisp.setStatus(3);
						tableDisp.setStatus(1);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns the first selected row, or -1 when nothing is selected, which makes fillDetails just
	 * clear the tabs.
	 */
	final int getSelectedIndex() {
		int[] selectedIndices = tableList.getSelectionIndices();
		if (selectedIndices != null && selectedIndices.length > 0) {
			return selectedIndices[0];
		} else {
			return -1;
		}
	}

	final void fillDetails(int selIndex) {
		// Both tabs are cleared first, so a selection of -1 leaves them empty.
		columnTable.removeAll();
		indexTable.removeAll();
		if (selIndex < 0) {
			return;
		}
		TableDisp tableDisp = null;
		// Row selIndex maps to the same position in sourceTables or diffTables, whichever the
		// check box picks.
		boolean showDiff = diffButton.getSelection();
		if (!showDiff) {
			tableDisp = sourceTables.get(selIndex);
		} else {
			tableDisp = diffTables.get(selIndex);
		}
		for (ColumnDisp columnDisp : tableDisp.getColumns()) {
			TableItem detailsItem = new TableItem(columnTable, SWT.NONE);
			detailsItem.setText(new String[] { columnDisp.getColumnName(), columnDisp.getType(), columnDisp.getIsPrimaryKey(), columnDisp.getNotNull(), columnDisp.getUnique() });
			// Status icons appear only in difference mode; status 0 or any unknown code gets no
			// icon.
			if (showDiff) {
				Image image = getStatusImage(columnDisp.getStatus());
				if (image != null) {
					detailsItem.setImage(image);
				}
			}
		}
		for (IndexDisp indexDisp : tableDisp.getIndexes()) {
			TableItem indexItem = new TableItem(indexTable, SWT.NONE);
			indexItem.setText(new String[] { indexDisp.getName(), indexDisp.getType(), indexDisp.getFields() });
			if (showDiff) {
				Image image = getStatusImage(indexDisp.getStatus());
				if (image != null) {
					indexItem.setImage(image);
				}
			}
		}
	}

	public void changeTableList() throws Exception {
		System.out.println("changeTableList");
		// Reloads the table set the wizard currently has selected.
		tablesBean = ((CreateTableWizard) this.getWizard()).getSelectedCreateTablesBean();

		String visibleColumnSizePattern = "";
		try {
			// Unlike in computeDiffs, a failure here is ignored without printing and the empty
			// pattern is used.
			visibleColumnSizePattern = actionController.visibleColumnSizePattern(tablesBean.getDbType());
		} catch (Exception e) {
		}

		// Rebuilt in table-set order, so row i of the list matches definition i.
		sourceTables.clear();
		for (CreateTableInfoBean table : tablesBean.getTableList()) {
			TableDisp tableDisp = new TableDisp();
			sourceTables.add(tableDisp);
			tableDisp.setTableName(table.getNewTableName());
			for (CreateColumnInfoBean column : table.getColumns()) {
				tableDisp.addColumn(BeanUtil.convertToColumnDispFromCrateColumnInfoBean(column, visibleColumnSizePattern));
			}
			for (CreateIndexInfoBean index : table.getIndexes()) {
				IndexDisp indexDisp = new IndexDisp();
				tableDisp.addIndex(indexDisp);
				indexDisp.setName(index.getName());
				indexDisp.setType(index.getType());
				indexDisp.setFields(index.getFields());
			}
		}

		// Diffs are recomputed before the list is redrawn, because refreshTableList reads
		// diffTables while the check box is on; an exception from computeDiffs leaves the list
		// unrefreshed.
		if (diffButton.getSelection()) {
			computeDiffs();
		}
		refreshTableList();
		// Selects and shows the first table so the detail tabs reflect the newly loaded set.
		if (tablesBean.getTableList().size() > 0) {
			tableList.setSelection(0);
			fillDetails(0);
		}
	}

	final void refreshTableList() {
		tableList.removeAll();
		// The row count follows sourceTables even in difference mode, where names and icons come
		// from diffTables at the same index.
		for (int i = 0; i < sourceTables.size(); i++) {
			TableItem item = new TableItem(tableList, SWT.NONE);
			String tableName = "";
			if (!diffButton.getSelection()) {
				tableName = sourceTables.get(i).getTableName();
			} else {
				tableName = diffTables.get(i).getTableName();
				Image image = getStatusImage(diffTables.get(i).getStatus());
				if (image != null) {
					item.setImage(image);
				}
			}
			item.setText(new String[] { tableName });
		}
	}

	/**
	 * Maps status 1, 2 and 3 to the update, add and delete icons; anything else returns null so
	 * callers skip the image.
	 */
	private Image getStatusImage(int status) {
		switch (status) {
		case 1:
			return SWTResourceManager.getImage("icons/image/update.png");
		case 2:
			return SWTResourceManager.getImage("icons/image/add.png");
		case 3:
			return SWTResourceManager.getImage("icons/image/delete.png");
		default:
			return null;
		}
	}
}
