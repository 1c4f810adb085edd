/*
 * Shows a DataSet's records as a tree. One tree column comes first, followed by editable columns
 * for the visible non-tree fields. setDataset stores the data set, runs init and then listens for
 * change events. init builds the columns only once and later just reloads the input. Filtering
 * runs as a debounced job that walks every record recursively, marks its visible and match flags,
 * then refreshes and sets how far the tree is expanded.
 */
package com.callavel.studio.ui.exjface;

import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.DataSetChangedEvent;
import com.callavel.studio.data.DataSetChangedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.progress.WorkbenchJob;

public class DataSetTreeViewer extends TreeViewer {

	private DataSet dataSet;
	private WorkbenchJob filterJob;
	private Map<Integer, Integer> columnIndexMap = new HashMap<Integer, Integer>();
	private boolean initialized = false;
	/**
	 * Applied with setAutoExpandLevel whenever init runs, so a change takes effect at the next
	 * init or setDataset.
	 */
	private int defineExpandLevel = 1;
	private DatasetTableLabelProvider labelProvider;
	String filterText;
	/**
	 * When true, init creates no columns and sets an empty list of column properties.
	 */
	boolean onlyDisplayTree = false;

	public DataSetTreeViewer(Composite parent, int style) {
		super(parent, style);
		// Only leaf records, those with an empty child list, are passed to the data set as the
		// selection; selected parent nodes are left out.
		getTree().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (dataSet != null) {
					TreeItem[] items = getTree().getSelection();
					List tmp = new ArrayList();
					for (TreeItem item : items){
						DataRecord dr = (DataRecord) item.getData();
						if(dr.getChildList().isEmpty())
							tmp.add(dr);
					}
					dataSet.setSelectedRecord(tmp);
				}
			}
		});
		getTree().addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
			}
		});
		// The filter job is created here, so filter works even before a data set is set.
		createFilterJob();
		getControl().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (filterJob != null)
					filterJob.cancel();
			}
		});
	}

	public DataSet getDataset() {
		return dataSet;
	}

	public void filter(String filterText) {
		this.filterText = filterText;
		filterJob.cancel();
		filterJob.schedule(200);
	}

	public void setOnlyDisplayTree(boolean v) {
		onlyDisplayTree = v;
	}

	/**
	 * A null data set shows an empty list. After the first full run, later calls only reapply the
	 * expand level and the input.
	 */
	public void init() {
		if (dataSet == null) {
			setInput(new ArrayList());
			return;
		}
		if (initialized) {
			setAutoExpandLevel(defineExpandLevel);
			setInput(dataSet.getDataRecords());
			return;
		}
		initialized = true;
		if (!onlyDisplayTree) {
			List<String> propertieNames = new ArrayList<String>();
			List<CellEditor> cellEditorList = new ArrayList<CellEditor>();
			@SuppressWarnings("unchecked")
			List<DataColumn> datColumns = dataSet.getDataColumns();
			int i = 0;
			// Picks only the first column marked as a tree column, whether or not it is visible,
			// and maps it to tree column 0. If no column is a tree column, key 0 stays unmapped.
			for (DataColumn dataColumn : datColumns) {
					if(!dataColumn.isTreeColumn())
					{
						i++;
						continue;
					}
					TreeColumn treeColumn = new TreeColumn(getTree(), SWT.LEFT);
					treeColumn.setText(dataColumn.getHeader());
					treeColumn.setWidth(dataColumn.getLength());
					propertieNames.add(dataColumn.getFieldName());
					cellEditorList.add(null);
					this.columnIndexMap.put(0, i);
					break;
			}
			i = 0;
			// j starts at 1 because position 0 belongs to the tree column. With columns [name
			// (tree), code, hidden, qty], the map becomes {0→0, 1→1, 2→3}.
			int j = 1;
			for (DataColumn dataColumn : datColumns) {
				if (dataColumn.isVisible() && !dataColumn.isTreeColumn()) {
					// The header is shown only when at least one non-tree column exists.
					getTree().setHeaderVisible(true);
					TreeColumn treeColumn = new TreeColumn(getTree(), SWT.LEFT);
					treeColumn.setText(dataColumn.getHeader());
					treeColumn.setWidth(dataColumn.getLength());
					propertieNames.add(dataColumn.getFieldName());
					String cellEditorType = dataColumn.getEditor();
					if (dataColumn.isBoolType()) {
						cellEditorList.add(new CheckboxCellEditor(getTree()));
					} else if (DataSetViewerEditor.TEXT_CELL_EDITOR.equals(cellEditorType)) {
						CellEditor cellEditor = new TextCellEditor(getTree());
						cellEditorList.add(cellEditor);
					} else if (DataSetViewerEditor.COMBOBOX_CELL_EDITOR.equals(cellEditorType)) {
						String[] items = new String[] {};
						cellEditorList.add(new ComboBoxCellEditor(getTree(), items, SWT.READ_ONLY));
					} else {
						cellEditorList.add(null);
					}
					this.columnIndexMap.put(j, i);
					j++;
				}
				i++;
			}
			String[] columnProperties = new String[propertieNames.size()];
			for (i = 0; i < columnProperties.length; i++) {
				columnProperties[i] = propertieNames.get(i);
			}
			CellEditor[] cellEditors = new CellEditor[cellEditorList.size()];
			for (i = 0; i < cellEditors.length; i++) {
				cellEditors[i] = cellEditorList.get(i);
			}
			setColumnProperties(columnProperties);
			setCellEditors(cellEditors);
			setCellModifier(new DataSetTableCellModifier(dataSet, this));
		} else {
			setColumnProperties(new String[] {});
		}
		setCellModifier(new DataSetTableCellModifier(dataSet, this));
		if (labelProvider == null) {
			labelProvider = new DatasetTableLabelProvider(DataSetTreeViewer.this);
			setLabelProvider(labelProvider);
		}
		setContentProvider(new DataSetTableContentProvider());
		setAutoExpandLevel(defineExpandLevel);
		setInput(dataSet.getDataRecords());
	}

	public void setLabelProvider(DatasetTableLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		super.setLabelProvider(labelProvider);
	}

	public int getDataColumnIndex(int tableColumnIndex) {
		return columnIndexMap.get(tableColumnIndex);
	}

	/**
	 * Each call adds a new change listener. Type 2 redraws one field of a record, type 6 refreshes
	 * the tree, and other types are ignored.
	 */
	public void setDataset(DataSet dataSet) {
		this.dataSet = dataSet;
		init();
		if (dataSet == null) {
			return;
		}
		this.dataSet.addDataSetChangedListener(new DataSetChangedListener() {
			public void dataSetChanged(DataSetChangedEvent e) {
				if (e.getEventType() == 2)
					update(e.getDatarecord(), new String[] { e.getFieldName() });
				else if (e.getEventType() == 6)
					refresh();
			}
		});
	}

	private void createFilterJob() {
		filterJob = new WorkbenchJob("Refresh Filter") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (getControl().isDisposed())
					return Status.CANCEL_STATUS;
				else {
					// Does nothing when there are no records. Otherwise every record is flagged,
					// the labels are refreshed, and the tree is fully expanded for a non-empty
					// text, or collapsed back to two levels when the text is cleared.
					List<DataRecord> datalist = dataSet.getData();
					if (datalist.size() > 0) {
						for (DataRecord dataRecord : datalist) {
							executeFilt(dataRecord);
						}
						refresh(true);
						if (filterText != null && !filterText.equals(""))
							expandAll();
						else {
							collapseAll();
							expandToLevel(2);
						}
					}
					return Status.OK_STATUS;
				}

			}
		};
		filterJob.setSystem(true);
	}

	/**
	 * Each record is tested on its own, without regard to its parent's result, and the test
	 * recurses through all its children. An empty text makes every record visible but not matched.
	 */
	public void executeFilt(DataRecord dataRecord) {
		if (filterText == null || filterText.equals("")) {
			dataRecord.setVisible(true);
			dataRecord.setMatch(false);
		} else {
			if (exsitValue(dataRecord)) {
				dataRecord.setVisible(true);
				dataRecord.setMatch(true);
			} else {
				dataRecord.setVisible(false);
				dataRecord.setMatch(false);
			}
		}
		for (DataRecord Record : dataRecord.getChildList())
			executeFilt(Record);
	}

	/**
	 * Uses the same rule as the table filter. It must only be called with a non-null filterText,
	 * because the text is lowered whenever search fields exist.
	 */
	public boolean exsitValue(DataRecord dataRecord) {
		List<String> searchFields = dataSet.getSearchFieldNames();
		if (searchFields.size() > 0) {
			boolean showRecord = false;
			for (String fieldName : searchFields) {
				if (!dataRecord.canFilt(fieldName)) {
					return true;
				}
				Object obj = dataRecord.getValue(fieldName);
				String fieldValue = (obj == null) ? "" : obj.toString();
				if (fieldValue.toLowerCase().contains(filterText.toLowerCase())) {
					showRecord = true;
					break;
				}
			}
			return showRecord;
		} else {
			return true;
		}
	}

	public int getDefineExpandLevel() {
		return defineExpandLevel;
	}

	public void setDefineExpandLevel(int defineExpandLevel) {
		this.defineExpandLevel = defineExpandLevel;
	}

	/**
	 * Cancels the job and disposes both the data set and the label provider, so neither can be
	 * reused afterwards.
	 */
	public void dispose() {
		if (filterJob != null) {
			filterJob.cancel();
			filterJob = null;
		}
		if (dataSet != null) {
			dataSet.dispose();
		}
		if (labelProvider != null) {
			labelProvider.dispose();
			labelProvider = null;
		}
	}
}
