/*
 * Shows a DataSet in an SWT panel as either a flat table or a tree, with a text filter box above
 * it. A multi-select table also gets two toolbar buttons that set or clear the "selected" value on
 * records. createContentArea builds exactly one of tableViewer and treeViewer and nulls the other,
 * so filtering, refreshing and setDataSet each dispatch to whichever is non-null. setDataSet must
 * run before the buttons or initSelectedData are used, since they read dataSet. In single-select
 * table mode and in tree mode, a double-click calls okPressed on the dialog given to
 * setParentDialog when it is a CommonSelectorDialog or SelectProcedureDialog.
 */
package com.callavel.studio.ui.commonpanel;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.TreeDataHandler;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.ui.editors.action.SelectProcedureDialog;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;

public class CommonSelectorComposite extends Composite {

	/**
	 * Null until setDataSet is called.
	 */
	DataSet dataSet;
	private DataSetTableViewer tableViewer;
	private DataSetTreeViewer treeViewer;
	/**
	 * multiSelect and treeMode decide the widgets built, so the constructor sets both before
	 * calling createContentArea.
	 */
	boolean multiSelect = false;
	private boolean treeMode = false;
	private Dialog parentDialog;
	TextFilterComposite filterComposite;

	public Dialog getParentDialog() {
		return parentDialog;
	}

	public void setParentDialog(Dialog parentDialog) {
		this.parentDialog = parentDialog;
	}

	public CommonSelectorComposite(Composite parent, int style, boolean multiSelect, boolean showTree) {
		super(parent, style);
		this.multiSelect = multiSelect;
		this.treeMode = showTree;
		createContentArea();
	}

	// 增添过滤器
	private void applyFilter() {
		// Passes the current filter text to whichever viewer exists; only one of the two is ever
		// non-null.
		String text = filterComposite.getFilterText();
		if (tableViewer != null) {
			tableViewer.filter(text);
		} else if (treeViewer != null) {
			treeViewer.filter(text);
		}
	}

	public String getFilterText() {
		return filterComposite.getFilterText();
	}

	protected void createContentArea() {
		
		GridLayout gLayout = new GridLayout(1, false);
		gLayout.marginWidth = 0;
		gLayout.marginHeight = 0;
		this.setLayout(gLayout);
		Composite compositeTool = new Composite(this, SWT.NONE);
		GridLayout glTool = new GridLayout();
		compositeTool.setLayout(glTool);
		glTool.marginWidth = 0;
		glTool.marginHeight = 0;
		compositeTool.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The toolbar exists only for a multi-select table, and the tool row gets two columns so
		// the toolbar and filter box sit side by side.
		if (multiSelect && !treeMode) {
			glTool.numColumns = 2;
			// toolbar
			ToolBar toolbar = new ToolBar(compositeTool, SWT.RIGHT | SWT.FLAT);
			ToolItem checkAll = new ToolItem(toolbar, SWT.PUSH);
			checkAll.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (multiSelect) {
						List<DataRecord> records = dataSet.getData();
						walkRecords(new TreeDataHandler() {
							public void excute(DataRecord record) {
								// With a non-blank filter, only records whose isMatch is true are
								// checked; for filter "ab", records the filter hides stay
								// unchecked. With a blank filter every record, children included,
								// is checked.
								if (!"".equals(filterComposite.getFilterText().trim())) {
									if (record.isMatch()) {
										record.setValue("selected", true);
									}
								} else
									record.setValue("selected", true);
							}

						}, records);
						refreshViewers();
					}
				}
			});
			checkAll.setText("全 选");
			ToolItem undoCheckAll = new ToolItem(toolbar, SWT.PUSH);
			undoCheckAll.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (multiSelect) {
						List<DataRecord> records = dataSet.getData();
						walkRecords(new TreeDataHandler() {
							public void excute(DataRecord record) {
								// Clears every record, whatever the filter shows.
								record.setValue("selected", false);
							}
						}, records);
						refreshViewers();
					}
				}
			});
			undoCheckAll.setText("全取消");
		}

		// 增添过滤器
		filterComposite = new TextFilterComposite(compositeTool, SWT.NONE, true) {
			@Override
			public void doFilter(String text) {
				applyFilter();
			}
		};
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		if (!treeMode) {
			tableViewer = new DataSetTableViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
			Table table = tableViewer.getTable();
			table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			table.setLinesVisible(true);
			table.setHeaderVisible(true);
			// 按 f 键聚焦过滤框
			tableViewer.getTable().addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					// Releasing the f key while the table has focus moves focus to the filter box.
					if (e.keyCode == 'f') {
						filterComposite.setFocus();
					}
				}
			});
			// Focuses and selects the first row only if the new table already has items.
			if (tableViewer.getTable().getItemCount() > 0) {
				tableViewer.getTable().setFocus();
				tableViewer.getTable().select(0);
				tableViewer.updateSelectionData();
			}
			if (!multiSelect) {
				tableViewer.addDoubleClickListener(new IDoubleClickListener() {
					public void doubleClick(DoubleClickEvent event) {
						if (parentDialog instanceof CommonSelectorDialog)
							((CommonSelectorDialog) parentDialog).okPressed();
						else if (parentDialog instanceof SelectProcedureDialog)
							((SelectProcedureDialog) parentDialog).okPressed();
					}
				});
			}
			// Nulling the unused viewer keeps refreshViewers, applyFilter and setDataSet on the
			// table.
			treeViewer = null;
		} else {
			// Only a multi-select tree gets SWT.MULTI; the table style never includes it.
			int style = multiSelect ? SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI : SWT.BORDER | SWT.FULL_SELECTION;
			treeViewer = new DataSetTreeViewer(this, style);
			treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			treeViewer.getTree().setLinesVisible(true);
			treeViewer.getTree().setHeaderVisible(true);
			treeViewer.getTree().addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					if (e.keyCode == 'f') {
						filterComposite.setFocus();
					}
				}
			});
			treeViewer.getTree().addMouseListener(new MouseAdapter() {

				@Override
				public void mouseDoubleClick(MouseEvent e) {
					// Double-clicking collapses the first selected item if it is expanded,
					// otherwise expands it one level; the double-click listener below also fires,
					// so okPressed may run as well.
					if (treeViewer.getTree().getSelectionCount() > 0) {
						TreeItem item = treeViewer.getTree().getSelection()[0];
						if (item.getExpanded())
							item.setExpanded(false);
						else
							treeViewer.expandToLevel(treeViewer.getTree().getSelection()[0].getData(), 1);
					}
				}

			});
			treeViewer.addDoubleClickListener(new IDoubleClickListener() {

				@Override
				public void doubleClick(DoubleClickEvent event) {
					if (parentDialog instanceof CommonSelectorDialog)
						((CommonSelectorDialog) parentDialog).okPressed();
					else if (parentDialog instanceof SelectProcedureDialog)
						((SelectProcedureDialog) parentDialog).okPressed();
				}

			});
			tableViewer = null;
		}
	}

	public DataSetTreeViewer getTreeViewer() {
		return treeViewer;
	}

	public DataSetTableViewer getTableViewer() {
		return tableViewer;
	}

	final void refreshViewers() {
		if (treeViewer != null)
			treeViewer.refresh();
		if (tableViewer != null)
			tableViewer.refresh();
	}

	/**
	 * Depth-first walk that calls the handler on each record before its children; getChildList
	 * must return a list, not null.
	 */
	final void walkRecords(TreeDataHandler dataHandler, List<DataRecord> records) {
		for (DataRecord record : records) {
			dataHandler.excute(record);
			List<DataRecord> childRecords = record.getChildList();
			if (!childRecords.isEmpty())
				walkRecords(dataHandler, childRecords);
		}
	}

	/**
	 * selected is a comma-separated list of names; each record from getDataRecords whose "name"
	 * equals one part exactly is set selected. For "a, b" the parts are "a" and " b", since no
	 * spaces are trimmed. Null, empty or single-select input changes nothing, and unlisted records
	 * keep their current value.
	 */
	public void initSelectedData(String selected) {
		int n = 0;
		if (multiSelect) {
			if (!"".equals(selected) && selected != null) {
				List<DataRecord> records = dataSet.getDataRecords();
				for (DataRecord record : records) {
					if (Arrays.asList(selected.split(",")).contains(record.getString("name"))) {
						record.setValue("selected", true);
						n++;
					}
				}
			}
		}
	}

	public void setDataSet(DataSet dataSet) {
		this.dataSet = dataSet;
		// In single-select mode, a first column named "selected" is hidden; the size check keeps
		// getDataColumn(0) from running on a data set without columns.
		if (!multiSelect && this.dataSet.getDataColumns().size() > 0 && "selected".equals(this.dataSet.getDataColumn(0).getFieldName())) {
			this.dataSet.getDataColumn(0).setVisible(false);
		}
		if (treeViewer != null)
			treeViewer.setDataset(this.dataSet);
		if (tableViewer != null)
			tableViewer.setDataSet(this.dataSet);
	}

	public DataSet getDataSet() {
		return dataSet;
	}

}
