/*
 * Shows a DataSet's records in an editable SWT table, with sortable columns and a debounced text
 * filter. setDataSet (or reloadDataSet) builds one table column and one cell editor per visible
 * DataColumn in init, and loads the records as input. The viewer and the DataSet keep each other
 * in step: table selection is pushed into the data set, and the data set's change events trigger
 * updates or refreshes. columnIndexMap ties each table column to its data column, and the shared
 * sorters and filter read the current DataSet. setDataSet must run before filter, because it
 * creates the filter job.
 */
package com.callavel.studio.ui.exjface;

import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.DataSetChangedEvent;
import com.callavel.studio.data.DataSetChangedListener;
import com.callavel.studio.listener.TableListener;
import com.callavel.studio.listener.TooltipLabelListener;
import com.callavel.studio.ui.editors.xui.XuiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.progress.WorkbenchJob;

public class DataSetTableViewer extends TableViewer {

	private WorkbenchJob refreshFilterJob;
	private DataSet dataSet;
	private RecordFilter recordFilter = new RecordFilter();
	/**
	 * Maps a table column position to the DataColumn position it came from; hidden columns make
	 * the two differ.
	 */
	private Map<Integer, Integer> columnIndexMap = new HashMap<Integer, Integer>();
	private boolean initialized = false;
	private String filterText;
	private RecordSorter ascendingSorter = new RecordSorter(true);
	private RecordSorter descendingSorter = new RecordSorter(false);
	private DataSetChangedListener dataSetListener = null;
	private DatasetTableLabelProvider labelProvider;

	/**
	 * Selection is pushed to the data set as the list of selected records; this does nothing until
	 * a data set is attached.
	 */
	public DataSetTableViewer(Composite parent, int style) {
		super(parent, style);
		getTable().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (dataSet != null) {
					TableItem[] items = getTable().getSelection();
					List tmp = new ArrayList();
					for (TableItem item : items)
						tmp.add(item.getData());
					dataSet.setSelectedRecord(tmp);
				}
			}

		});
		// Row width is set to the grid line width. With small fonts the row height is raised to
		// 1.5 times the font height, so a 12-pixel font gives 18-pixel rows, while fonts of 15
		// pixels or more keep the default height.
		getTable().addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				event.width = getTable().getGridLineWidth();
				if (event.gc.getFontMetrics().getHeight() < 15)
					event.height = (int)Math.floor(event.gc.getFontMetrics().getHeight() * 1.5);
			}
		});
		

		// Event type 2 redraws only the changed field of one record, while types 1 and 3 refresh
		// the whole table; other types are ignored.
		dataSetListener = new DataSetChangedListener() {
			public void dataSetChanged(DataSetChangedEvent e) {
				if (e.getEventType() == 2)
					update(e.getDatarecord(), new String[] { e.getFieldName() });
				else if (e.getEventType() == 1 || e.getEventType() == 3)
					refresh();
			}
		};
		// One TableListener handles dispose, key, mouse-move and hover events, and uses the
		// tooltip listener to show cell tooltips.
		TooltipLabelListener tooltipLabelListener = new TooltipLabelListener();
		TableListener listener = new TableListener(getTable(), tooltipLabelListener);
		getTable().addListener(SWT.Dispose, listener);
		getTable().addListener(SWT.KeyDown, listener);
		getTable().addListener(SWT.MouseMove, listener);
		getTable().addListener(SWT.MouseHover, listener);
	}
	
	/**
	 * Does the same as the selection listener, for callers that change the selection in code where
	 * no selection event fires.
	 */
	public void updateSelectionData() {
		if (dataSet != null) {
			TableItem[] items = getTable().getSelection();
			List tmp = new ArrayList();
			for (TableItem item : items)
				tmp.add(item.getData());
			dataSet.setSelectedRecord(tmp);
		}
	}

	/**
	 * When a different data set replaces the current one, the listener is moved and all columns
	 * are disposed so that init can rebuild them. When the first data set is set, init also runs
	 * for the first time. Passing the same data set again, or a first data set after init was
	 * already called, only swaps the input and keeps the existing columns and editors.
	 */
	public void setDataSet(DataSet dataSet) {
		if ((this.dataSet != null) && (dataSet != this.dataSet)) {
			this.dataSet.removeDataSetChangedListener(dataSetListener);
			this.dataSet = dataSet;
			TableColumn[] columns = getTable().getColumns();
			for (TableColumn column : columns)
				column.dispose();
		} else {
			this.dataSet = dataSet;
			if (initialized) {
				setInput(this.dataSet.getDataRecords());
				return;
			}
		}
		init();
		this.dataSet.addDataSetChangedListener(dataSetListener);
		createFilterJob();
		// The job is cancelled on dispose so that a pending filter run does not touch the widget
		// after it is gone.
		getControl().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				refreshFilterJob.cancel();
			}
		});
	}

	/**
	 * Unlike setDataSet, this always rebuilds the columns, even for the same data set, and it
	 * keeps the existing filter job.
	 */
	public void reloadDataSet(DataSet dataSet) {
		if (this.dataSet == null) {
			setDataSet(dataSet);
		} else {
			this.dataSet.removeDataSetChangedListener(dataSetListener);
			this.dataSet = dataSet;
			TableColumn[] columns = getTable().getColumns();
			for (TableColumn column : columns)
				column.dispose();
			init();
			this.dataSet.addDataSetChangedListener(dataSetListener);
		}
	}

	/**
	 * Needs a position that init mapped; an unmapped position gives a null Integer, and unboxing
	 * it throws NullPointerException.
	 */
	public int getDataColumnIndex(int tableColumnIndex) {
		return columnIndexMap.get(tableColumnIndex);
	}

	/**
	 * Cancel-then-schedule debounces typing: keys 100 ms apart set off a single run, 200 ms after
	 * the last key.
	 */
	public void filter(String filterText) {
		this.filterText = filterText;
		refreshFilterJob.cancel();
		refreshFilterJob.schedule(200);
	}

	private void createFilterJob() {
		// Runs on the UI thread. It removes all filters and then adds the one RecordFilter, so the
		// text is never applied twice. The viewer re-filters each time the filter is added.
		refreshFilterJob = new WorkbenchJob("Refresh Filter") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (getControl().isDisposed())
					return Status.CANCEL_STATUS;
				else {
					resetFilters();
					recordFilter.setFilterText(filterText);
					addFilter(recordFilter);
					return Status.OK_STATUS;
				}

			}
		};
		// As a system job, it is kept out of the workbench progress views.
		refreshFilterJob.setSystem(true);
	}

	/**
	 * Builds the columns and the parallel arrays of properties and editors. Index k in both arrays
	 * belongs to the k-th visible column, which is why null is added when a column has no editor.
	 */
	public void init() {
		initialized = true;
		List<String> propertieNames = new ArrayList<String>();
		List<CellEditor> cellEditorList = new ArrayList<CellEditor>();
		@SuppressWarnings("unchecked")
		List<DataColumn> datColumns = dataSet.getDataColumns();
		// i counts every data column and j counts only the visible ones. With columns A, hidden B
		// and C, the map becomes {0→0, 1→2}.
		int i = 0, j = 0;
		for (final DataColumn dataColumn : datColumns) {
			if (dataColumn.isVisible()) {
				TableColumn tableColumn = new TableColumn(getTable(), SWT.NONE);
				tableColumn.setWidth(dataColumn.getLength());
				tableColumn.setText(dataColumn.getHeader());
				// The rowIndex and frowIndex columns keep their set width.
				if ("rowIndex".equals(dataColumn.getFieldName()) || "frowIndex".equals(dataColumn.getFieldName())) {
					tableColumn.setResizable(false);
				}
				if (dataColumn.isSort()) {
					// Each sortable column keeps its own toggle, so the first click sorts
					// ascending, the next descending, and so on. Both sorter instances are shared
					// by all columns, and setFieldName retargets them.
					tableColumn.addSelectionListener(new SelectionAdapter() {
						boolean ascending = true;
						String fieldName = dataColumn.getFieldName();

						@Override
						public void widgetSelected(SelectionEvent e) {
							if (ascending) {
								ascendingSorter.setFieldName(fieldName);
								setSorter(ascendingSorter);
								getTable().setSortDirection(SWT.UP);
							} else {
								descendingSorter.setFieldName(fieldName);
								setSorter(descendingSorter);
								getTable().setSortDirection(SWT.DOWN);
							}
							refresh();
							ascending = !ascending;
						}
					});
				}

				propertieNames.add(dataColumn.getFieldName());
				String cellEditorType = dataColumn.getEditor();
				if (dataColumn.isBoolType()) {
					cellEditorList.add(new CheckboxCellEditor(getTable()));
				} else if (DataSetViewerEditor.TEXT_CELL_EDITOR.equals(cellEditorType)) {
					CellEditor cellEditor = new TextCellEditor(getTable());
					cellEditorList.add(cellEditor);
					cellEditor.getControl().addTraverseListener(new TraverseListener() {
						@Override
						public void keyTraversed(TraverseEvent e) {
							if (e.keyCode == SWT.TAB) {
							} else if (e.keyCode == SWT.CR) {
							}
						}
					});
				} else if (DataSetViewerEditor.COMBOBOX_CELL_EDITOR.equals(cellEditorType)) {
					String[] items = null;
					// Items are loaded from the list data source only when the column has no
					// editor data source; otherwise the editor is created with null items.
					if (dataColumn.getEditorDataSource() == null) {
						items = XuiHelper.getListDataSource(dataColumn.getDataSource(), dataColumn.getDsParams()).getLabelItemsAsArray();
					}
					cellEditorList.add(new ComboBoxCellEditor2(getTable(), items, SWT.NONE));
				}
				else if("MutiSelComboBoxCellEditor".equals(cellEditorType)) {
					String[] items = XuiHelper.getListDataSource(dataColumn.getDataSource(), dataColumn.getDsParams()).getLabelItemsAsArray();
					cellEditorList.add(new MutiSelComboBoxCellEditor(getTable(), items, SWT.NONE));
				} 
				else if("ComboDialogCellEditor".equals(cellEditorType)) {
					// This editor type requires an "editor" entry in the column's dsParams and
					// fails with a RuntimeException when it is missing.
					IComboDialogCellEditor celleditor = (IComboDialogCellEditor)(dataColumn.getDsParams().get("editor"));
					if(celleditor == null)
						throw new RuntimeException("请在column上配置eidotr参数，实现IComboDialogCellEditor接口");
					cellEditorList.add(new ComboDialogCellEditor(getTable(), SWT.NONE, celleditor));
				} 
				else if(DataSetViewerEditor.DIALOG_CELL_EDITOR.equals(cellEditorType)) {
					// The anonymous subclass stores the column through a setter that returns this,
					// so it can be created and configured in one expression. The dialog runs the
					// column's "action" parameter and returns null when there is none.
					cellEditorList.add(new DialogCellEditorExt(getTable()){
						DataColumn dataColumn;
						public DialogCellEditorExt setDataColumn(DataColumn dataColumn) {
							this.dataColumn = dataColumn;
							return this;
						}
						@Override
						protected Object openDialogBox(Control cellEditorWindow) {
							CommonDlgOpenAction action = (CommonDlgOpenAction)dataColumn.getDsParams().get("action");
							if(action != null)
								return action.run();
							else
								return null;
						}
					}.setDataColumn(dataColumn));
				} else {
					cellEditorList.add(null);
				}
				columnIndexMap.put(j, i);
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
		setContentProvider(new CommonTableContentProvider());
		// The label provider is created only once, so rebuilding the columns keeps the same
		// provider.
		if (labelProvider == null) {
			labelProvider = new DatasetTableLabelProvider(DataSetTableViewer.this);
			setLabelProvider(labelProvider);
		}
		setCellModifier(new DataSetTableCellModifier(this));
		setInput(dataSet.getDataRecords());
	}

	@Override
	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		this.labelProvider = (DatasetTableLabelProvider) labelProvider;
		super.setLabelProvider(labelProvider);
	}
	
	public DataSet getDataSet(){
		return dataSet;
	}

	/**
	 * Orders records by the String value of fieldName with compareTo, so "10" sorts before "9".
	 * Descending order swaps the operands.
	 */
	class RecordSorter extends ViewerSorter {

		String fieldName;
		boolean ascending = false;

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public RecordSorter(boolean ascending) {
			this.ascending = ascending;
		}

		public int compare(Viewer viewer, Object e1, Object e2) {
			DataRecord r1 = (DataRecord) e1;
			DataRecord r2 = (DataRecord) e2;
			String v1 = r1.getString(fieldName);
			String v2 = r2.getString(fieldName);
			if (ascending)
				return v1.compareTo(v2);
			return v2.compareTo(v1);
		}
	}

	class RecordFilter extends ViewerFilter {

		String filterText;

		public void setFilterText(String filterText) {
			this.filterText = filterText;
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			DataRecord record = (DataRecord) element;

			if ((filterText == null) || filterText.equals("")) {
				record.setMatch(true);
				return true;
			} else {
				List<String> searchFields = dataSet.getSearchFieldNames();
				if (searchFields.size() > 0) {
					boolean showRecord = false;
					for (String fieldName : searchFields) {
						if (!record.canFilt(fieldName)) {
							record.setMatch(true);
							return true;
						}
						Object obj = record.getValue(fieldName);
						String fieldValue = (obj == null) ? "" : obj.toString();
						if (fieldValue.toLowerCase().contains(filterText.toLowerCase())) {
							showRecord = true;
							break;
						}
					}
					record.setMatch(showRecord);
					return showRecord;
				} else {
					record.setMatch(true);
					return true;
				}
			}
		}
	};
}
