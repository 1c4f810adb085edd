/*
 * Wizard page that shows relation strings in a table where the user ticks the relations to keep.
 * Each row is a String[] of {checked flag, relation string, "0"}. The list rows is the viewer
 * input and is changed in place by the checkbox editor and by the select-all and clear-all
 * buttons, after which the viewer is refreshed. Only index 0 is ever written, so the third slot
 * stays "0". getSelectRelations and getSelectedRelations read the checked rows back in two shapes.
 */
package com.callavel.ui.layoutgenerator.dialog;

import com.callavel.studio.ui.commonpanel.TextFilterComposite;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.util.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class SelectRelationWizardPage extends WizardPage {
	private TableViewer viewer;
	private SelectFilter filter;
	private Table table;
	/**
	 * Rows shared with the viewer: index 0 is "true" or "false", index 1 is the relation string as
	 * given, and index 2 is a fixed "0".
	 */
	private List<String[]> rows = new ArrayList<String[]>();

	private TextFilterComposite filterComposite;
	
	public SelectRelationWizardPage(List<String> rows) {
		super("wizardPage");
		setTitle("选择关系");
		setDescription("请选择需要显示的关系并修改关系对应的组件类型");
		for (int i = 0; i < rows.size(); i++) {
			String relation = rows.get(i);
			// Every relation starts unchecked.
			this.rows.add(new String[] { "false", relation, "0" });
		}
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);
		ToolBar toolBar = new ToolBar(container, SWT.FLAT | SWT.RIGHT);
		
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setText("全　选");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Flags change in rows only. The refresh redraws icons and colours and re-runs the
				// filter, so after select-all every row shows whatever the filter text is.
				setAllSelected(true);
				viewer.refresh();
			}
		});
		
		item = new ToolItem(toolBar, SWT.PUSH);
		item.setText("全取消");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				setAllSelected(false);
				viewer.refresh();
			}
		});
		
		filterComposite = new TextFilterComposite(container, SWT.NONE, true) {
			@Override
			public void doFilter(String filterText) {
				// Uses the composite's current text, and re-applies the same filter object on each
				// change.
				applyFilter(filterComposite.getFilterText());
			}
		};
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		viewer = new TableViewer(container, SWT.VIRTUAL | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);

		table = viewer.getTable();
		GridData gridData_1 = new GridData(SWT.FILL, SWT.FILL, true,
				true, 5, 1);
		table.setLayoutData(gridData_1);

		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		// ArrayContentProvider makes each String[] in rows a viewer element, which the providers,
		// filter and modifier cast back.
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new SelectLabelProvider());

		// 行高为字体高度的1.5倍
		table.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				event.width = table.getGridLineWidth();
				// Row height is 1.5 times the font height, rounded down; a 13-pixel font gives 19.
				event.height = (int) Math.floor(event.gc.getFontMetrics().getHeight() * 1.5);
			}
		});
		
		TableColumn tblclmnNewColumn_0 = new TableColumn(table, SWT.NONE);
		tblclmnNewColumn_0.setWidth(40);
		tblclmnNewColumn_0.setText("选择");

		TableColumn tblclmnNewColumn_1 = new TableColumn(table, SWT.NONE);
		tblclmnNewColumn_1.setWidth(200);
		tblclmnNewColumn_1.setText("关系标识");

		TableColumn tblclmnNewColumn = new TableColumn(table, SWT.NONE);
		tblclmnNewColumn.setWidth(200);
		tblclmnNewColumn.setText("关系名称");

		// Property names line up with the three columns and the editors array. Only
		// "select_status" has an editor, so the two relation columns cannot be edited.
		viewer.setColumnProperties(new String[] { "select_status",
				"relation_id", "relation_label" });

		CellEditor[] editors = new CellEditor[3];
		editors[0] = new CheckboxCellEditor(table);

		viewer.setCellEditors(editors);
		viewer.setCellModifier(new SelectCellModifier());
		// The viewer is given rows itself, so later changes to the arrays appear after a refresh
		// without new input.
		viewer.setInput(rows);

		// Pre-selects the first row; an empty list leaves nothing selected.
		table.select(0);

		setControl(container);
	}

	/**
	 * 应用过滤条件
	 * @param filterText
	 */
	private void applyFilter(String filterText) {
		// Created on first use and reused; later calls change only its text.
		if (filter == null) {
			filter = new SelectFilter();
		}
		filter.setFilterText(filterText);
		viewer.addFilter(filter);
	}

	/**
	 * 获取选中的关系
	 */
	public List<String> getSelectRelations() {
		// Returns the relation strings of checked rows unchanged, in the order they were given to
		// the constructor.
		List<String> result = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i)[0].equals("true")) {
				result.add(rows.get(i)[1]);
			}
		}
		return result;
	}
	
	/**
	 * 全选或全取消
	 * 
	 * @param selected
	 */
	private void setAllSelected(boolean selected) {
		// Touches only the flag at index 0; redrawing is left to the caller.
		String state = selected ? "true" : "false";
		int size = rows.size();
		for (int i = 0; i < size; i++) {
			String[] viewInfo = rows.get(i);
			viewInfo[0] = state;
		}
	}
	
	/**
	 * 返回选择的关系
	 */
	public List<String[]> getSelectedRelations() {
		// Checked rows are returned split into fields with the third slot appended, so "a,b,c"
		// yields ["a","b","c","0"]. This is the same shape MultiSelectRelationWizardPage returns.
		List<String[]> result = new ArrayList<>();
		int size = rows.size();
		for (int i = 0; i < size; i++) {
			String[] row = rows.get(i);
			if ("true".equals(row[0])) {
				result.add((row[1] + "," + row[2]).split(","));
			}
		}
		return result;
	}
	
	class SelectFilter extends ViewerFilter {
		private String filterText = "";
		
		public void setFilterText(String filterText) {
			this.filterText = filterText;
		}
		
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			String[] row = (String[]) element;
			// Keeps a row if its relation string contains the filter text, ignoring case, or if it
			// is checked, so ticked relations stay visible while filtering.
			boolean isMatched = row[1].toLowerCase().contains(filterText.toLowerCase());
			return (isMatched || "true".equals(row[0]));
		}
	}
	
	class SelectCellModifier implements ICellModifier {

		/**
		 * 单元格是否可编辑
		 */
		public boolean canModify(Object element, String property) {
			return true;
		}

		/**
		 * 单元编辑器的初始值
		 */
		public Object getValue(Object element, String property) {
			String[] values = (String[]) element;
			if ("select_status".equals(property)) {
				// The checkbox editor works with a Boolean; any other property yields "".
				return values[0].equals("true") ? true : false;
			}
			return "";
		}

		/**
		 * 单元格编辑器条目的值
		 */
		public void modify(Object element, String property, Object value) {
			// The viewer hands over the table item, whose data is the row array.
			TableItem item = (TableItem) element;
			String[] rowData = (String[]) item.getData();

			if ("select_status".equals(property)) {
				// Boolean.toString gives the same "true"/"false" text the page compares against.
				// The refresh runs only when the flag actually changes.
				if (!rowData[0].equals(value.toString())) {
					rowData[0] = value.toString();
					viewer.refresh();
				}
			}
		}
	}
	
	class SelectLabelProvider extends LabelProvider implements
			ITableColorProvider, ITableLabelProvider {

		/**
		 * 显示选择图标
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				// Column 0 shows only an icon, checked or unchecked according to the flag.
				String dChar = ((String[]) element)[0];
				if ("true".equals(dChar)) {
					return ImageManager.getIconByFileName("check.gif");
				} else {
					return ImageManager.getIconByFileName("uncheck.gif");
				}
			}
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 1) {
				// Columns 1 and 2 show the second and third comma fields of the relation; for
				// example, "a,b,c" shows "b" and "c".
				return ((String[]) element)[1].split(",")[1];
			} else if (columnIndex == 2) {
				return ((String[]) element)[1].split(",")[2];
			} 
			return "";
		}

		/**
		 * 设置行背景颜色
		 */
		public Color getBackground(Object element, int columnIndex) {
			String dChar = ((String[]) element)[0];
			if ("true".equals(dChar)) {
				// Checked rows get a light blue background; null keeps the default.
				return SWTResourceManager.getColor(211, 226, 243);
			}
			return null;
		}

		public Color getForeground(Object element, int columnIndex) {
			return null;
		}
	}
}
