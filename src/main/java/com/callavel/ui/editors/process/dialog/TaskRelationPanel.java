/*
 * Edits a task's relations as a two-column table of name and value expression, each row held as a
 * two-element String array in the relations list, which is also the viewer input and what getData
 * returns. The add button offers only relation records whose names are not yet listed and appends
 * each chosen name with an empty value; the remove button drops the selected row. Value cells open
 * an expression dialog that reads the model given to setDataModel. updateData with refresh true
 * replaces the list contents; with false it only updates enablement.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.ModelDataSourceManager;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.ui.dialogs.ExpressionDialog;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.exjface.TextFieldCellEditorExt;
import com.callavel.ui.editors.process.ProcessDataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class TaskRelationPanel extends Composite {
	private ToolItem addItem;
	private ToolItem removeItem;
	private TableViewer relationViewer;
	private Table relationTable;
	private ProcessDataModel dataModel;
	/**
	 * Shared by the viewer, the cell modifier and callers of getData, so it is changed in place
	 * and never replaced.
	 */
	private List<String[]> relations = new ArrayList<String[]>();

	public TaskRelationPanel(Composite parent, int style) {
		super(parent, style);

		setLayout(new GridLayout());

		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		addItem = new ToolItem(toolBar, SWT.PUSH);
		addItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Records whose name equals the first element of an existing row are removed from
				// the list returned by the data set before the dialog gets that data set; the
				// inner break stops at the first match, so each record is removed at most once.
				DataSet dataSet = ModelDataSourceManager.getHasRelationDataSet(
						"/system/data", "SA_Task");
				List<DataRecord> records = dataSet.getData();
				if (records != null) {
					for (Iterator<DataRecord> it = records.iterator(); it
							.hasNext();) {
						DataRecord record = it.next();
						for (Iterator<String[]> it2 = relations
								.iterator(); it2.hasNext();) {
							String[] items = it2.next();
							if (items[0].equals(record.getString("name"))) {
								it.remove();
								break;
							}
						}
					}
				}
				CommonSelectorDialog dialog = new CommonSelectorDialog(
						getShell(), true, "选择关系 ");
				dialog.setDataSet(dataSet);
				// A cancelled dialog adds nothing, but the refresh, selection and button update
				// below still run.
				if (dialog.open() == Window.OK) {
					List<DataRecord> resList = dialog.getSelections();
					for (int i = 0; i < resList.size(); i++) {
						String name = resList.get(i).getString("name");
						String[] items = new String[] { name, "" };
						relations.add(items);
					}
				}
				relationViewer.refresh();
				// After an add this selects the last added relation; with an empty list the index
				// is -1.
				relationTable.select(relations.size() - 1);
				// refresh is false, so only the button states are re-evaluated, for example
				// enabling remove once the first relation exists.
				updateData(true, relations, false);
			}
		});
		addItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addItem.setText("增加");

		removeItem = new ToolItem(toolBar, SWT.PUSH);
		removeItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int index = relationTable.getSelectionIndex();
				if ((index >= 0) && (index < relations.size())) {
					relations.remove(index);
					relationViewer.refresh();
					// Keeps a row selected after deletion: the row that moved into the removed
					// slot, or the new last row when the last one was removed.
					if (index < relations.size()) {
						relationTable.select(index);
					} else {
						relationTable.select(relations.size() - 1);
					}
				}
				updateData(true, relations, false);
			}
		});
		removeItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		removeItem.setText("删除");

		relationViewer = new TableViewer(this, SWT.FULL_SELECTION | SWT.BORDER);
		relationTable = relationViewer.getTable();
		relationTable.setLinesVisible(false);
		relationTable.setHeaderVisible(true);
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		relationTable.setLayoutData(tableGD);

		relationViewer.setContentProvider(new ArrayContentProvider());
		relationViewer.setLabelProvider(new RelationLabelProvider());

		// table 自定义绘制高度
		relationTable.addListener(SWT.MeasureItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Row height is 1.5 times the font height, floored: a font 15 pixels high gives
				// rows 22 pixels high.
				event.width = relationTable.getGridLineWidth();
				event.height = (int) Math
						.floor(event.gc.getFontMetrics().getHeight() * 1.5);
			}
		});

		TableColumn column = new TableColumn(relationTable, SWT.NONE);
		column.setWidth(125);
		column.setText("关系名称");
		column = new TableColumn(relationTable, SWT.NONE);
		column.setWidth(151);
		column.setText("值表达式");

		relationViewer.setColumnProperties(new String[] { "relation", "value" });
		// The name column gets no editor, so only the value column can be edited in place.
		CellEditor[] editors = new CellEditor[2];
		editors[1] = new TextFieldCellEditorExt(relationTable, 0, false) {
			@Override
			protected Object openDialogBox(Control cellEditorWindow) {
				TableItem tItem = null;
				if (relationTable.getSelectionCount() > 0) {
					tItem = relationTable.getItem(relationTable
							.getSelectionIndex());
				}

				// The current value seeds the expression dialog; cancelling returns it unchanged,
				// so the cell keeps its text.
				String text = tItem.getText(1).trim();
				ExpressionDialog dlg = new ExpressionDialog(
						TaskRelationPanel.this.getShell(), text,
						dataModel.getOwnerModelName());
				if (dlg.open() == Window.OK) {
					return dlg.getReturnData();
				} else {
					return text;
				}
			}
		};
		relationViewer.setCellEditors(editors);
		RelationCellModifier modifier = new RelationCellModifier();
		relationViewer.setCellModifier(modifier);
		relationViewer.refresh();
		relationViewer.setInput(relations);
	}

	public void setDataModel(ProcessDataModel dataModel) {
		this.dataModel = dataModel;
	}

	/**
	 * Returns a message for the first row with an empty name, or null when every row has a name;
	 * an empty list passes.
	 */
	public String isValid() {
		for (Iterator<String[]> it = relations.iterator(); it.hasNext();) {
			String[] items = it.next();
			if ("".equals(items[0])) {
				return "关系名称不能为空。";
			}
		}
		return null;
	}

	public void updateData(boolean enable, List<String[]> data, boolean refresh) {
		addItem.setEnabled(enable);
		if (refresh) {
			relations.clear();
			relations.addAll(data);
			relationViewer.refresh();
			if (data.size() > 0) {
				relationTable.select(0);
			}
		}
		// Uses the size of the list passed in, so adding and removing, which pass relations
		// itself, see the current row count.
		removeItem.setEnabled(enable && data.size() > 0);
		relationTable.setEnabled(enable);
	}

	@Override
	public List<String[]> getData() {
		// Returns the same list the table shows, so changes made through it appear after the next
		// viewer refresh.
		return relations;
	}

	class RelationCellModifier implements ICellModifier {
		public boolean canModify(Object element, String property) {
			return true;
		}

		public Object getValue(Object element, String property) {
			String[] items = (String[]) element;
			if ("relation".equals(property)) {
				return items[0];
			} else if ("value".equals(property)) {
				return items[1];
			}
			return "";
		}

		public void modify(Object element, String property, Object value) {
			// modify receives the table item rather than the row, so the row array is read from
			// its data; the viewer is refreshed only when the value actually changed.
			TableItem item = (TableItem) element;
			String[] data = (String[]) item.getData();
			if ("relation".equals(property)) {
				if (!data[0].equals(value)) {
					data[0] = (String) value;
					relationViewer.refresh();
				}
			} else if ("value".equals(property)) {
				if (!data[1].equals(value)) {
					data[1] = (String) value;
					relationViewer.refresh();
				}
			}
		}
	}

	class RelationLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			String[] items = (String[]) element;
			// Column 0 shows the name and column 1 the value expression; any other index yields an
			// empty string.
			if ((columnIndex >= 0) && (columnIndex < items.length)) {
				return items[columnIndex];
			} else {
				return "";
			}
		}
	}
}
