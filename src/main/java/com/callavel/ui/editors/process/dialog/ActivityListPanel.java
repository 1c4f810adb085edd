/*
 * Shows an editable list of activity choices as a one-column table with add and remove toolbar
 * buttons. Each row stores the index of an activity chosen from a combo box. The displayed names
 * come from the array passed to setActivities. getData turns each stored index into the entry at
 * that position in setRealActivities' array. updateData loads rows and enables or disables the
 * controls. isValid reports whether any row is still unchosen.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.studio.ui.editors.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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

/**
 * 环节列表面版
 */
public class ActivityListPanel extends Composite{
	private TableViewer tableViewer;
	private Table table;
	private ToolItem addItem;
	private ToolItem removeItem;
	/**
	 * Each row is a one-element array holding the chosen index as a string: "" for a newly added
	 * row, or "-1" when the combo had no selection. The viewer uses this list itself as input, so
	 * changes to it appear after a refresh.
	 */
	private List<String[]> rows = new ArrayList<String[]>();
	private String[] activities;
	/**
	 * Read by the same index as activities, so row "2" shows activities[2] and yields
	 * realActivities[2].
	 */
	private String[] realActivities;

	public ActivityListPanel(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout();
		this.setLayout(gridLayout);
		
		ToolBar toolBar = new ToolBar(this, SWT.RIGHT | SWT.FLAT);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        addItem = new ToolItem(toolBar, SWT.PUSH);
        addItem.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				table.forceFocus();
				// A new row starts empty and is selected. updateData with refresh false only
				// re-enables the controls, so remove becomes available because rows is now
				// non-empty.
				rows.add(new String[]{""});
	            tableViewer.refresh();
	            table.select(rows.size() - 1);
	            updateData(true, rows, false);
			}
        });  
        addItem.setImage(ImageManager.getIconByFileName("add.gif"));
        addItem.setText("增加");

        // 删除
        removeItem = new ToolItem(toolBar, SWT.PUSH);
        removeItem.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				int index = table.getSelectionIndex();
				// The index is -1 when nothing is selected. After removing, the row that moved
				// into the slot is selected, or the new last row: with 3 rows, removing index 2
				// selects index 1.
				if(index >= 0 && index < rows.size()){
					rows.remove(index);
					tableViewer.refresh();
					if(index <  rows.size()){
						table.select(index);
					} else {
						table.select(rows.size() - 1);
					}
				}
				// Passing rows here disables remove once the list becomes empty.
				updateData(true, rows, false);
			}
        });  
        removeItem.setImage(ImageManager.getIconByFileName("remove.gif"));
        removeItem.setText("删除");
        
		tableViewer = new TableViewer(this, SWT.FULL_SELECTION | SWT.BORDER);
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.setLabelProvider(new ActivityLabelProvider());
        table.addListener(SWT.MeasureItem, new Listener() {
        	public void handleEvent(Event event) {
                // Row height is 1.5 times the font height, e.g. a 16-pixel font gives 24-pixel
                // rows.
                event.width = table.getGridLineWidth();
                event.height = (int)Math.floor(event.gc.getFontMetrics().getHeight() *  1.5);
            }
        });
        
        TableColumn col = new TableColumn(table, SWT.NONE);
        col.setWidth(273);
        col.setText("环节名称");
        tableViewer.setColumnProperties(new String[]{"name"});
        
        CellEditor[] editors = new CellEditor[1];
        // The combo starts with no items, and setActivities fills them in, so it must run before
        // any row is edited.
        editors[0] = new ComboBoxCellEditor(table, new String[]{}, SWT.NONE);
        tableViewer.setCellEditors(editors);
        CellModifier cellModifier = new CellModifier();
        tableViewer.setCellModifier(cellModifier);
        
		tableViewer.refresh();
		tableViewer.setInput(rows);
	}
	
	public void setColumnWidth(int width){
		table.getColumn(0).setWidth(width);
	}
	
	/**
	 * 校验是否合法
	 * @return
	 */
	public String isValid(){
		for(String[] row : rows){
			// "" and "-1" both mean no activity was chosen. Returns the message at the first such
			// row, or null when every row has a choice or there are no rows.
			if("".equals(row[0]) || "-1".equals(row[0])){
				return "环节名称不能为空。";
			}
		}
		return null;
	}
	
	public void setActivities(String[] activities){
		this.activities = activities;
		CellEditor ed = tableViewer.getCellEditors()[0];
        if(ed instanceof ComboBoxCellEditor){
        	((ComboBoxCellEditor)ed).setItems(activities);
        }
	}
	
	public void setRealActivities(String[] activities){
		this.realActivities = activities;
	}
	
	/**
	 * 更新数据
	 * @param enabled
	 * @param datas
	 */
	public void updateData(boolean enabled, List<String[]> datas, boolean refresh){
		addItem.setEnabled(enabled);
		// The list is rebuilt from datas, but the row arrays added are the same objects, so later
		// edits change them in datas too.
		if(refresh){//数据复制方式避免影响原始数据
			rows.clear();
			rows.addAll(datas);
	        tableViewer.refresh();
	        if(datas.size() > 0){ 
	        	table.select(0);
	        }
		}
		// Remove is enabled only when the panel is enabled and datas is non-empty.
		removeItem.setEnabled(enabled && datas.size() > 0);
		table.setEnabled(enabled);
	}
	
	@Override
	public List<String[]> getData(){
		List<String[]> result = new ArrayList<String[]>();
		for(String[] row : rows){
			// Every row must hold a valid index (see isValid): Integer.valueOf("") throws
			// NumberFormatException, and "-1" would index out of bounds.
			result.add(new String[]{realActivities[Integer.valueOf(row[0])]});
		}
		return result;
	}
	
	class ActivityLabelProvider extends LabelProvider implements ITableLabelProvider{
		@Override
		public Image getColumnImage(Object element, int columnIndex){
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex){
			String[] data = (String[])element;
			if("".equals(data[0]) || "-1".equals(data[0])){
				return "";
			} else {
				return activities[Integer.valueOf(data[0])];
			}
		}
	}
	
	class CellModifier implements ICellModifier{
		public boolean canModify(Object element, String property){
			return true;
		}

		public Object getValue(Object element, String property){
			String[] activity = (String[])element;
			// The combo editor takes an Integer index. An empty row maps to -1, meaning no
			// selection.
			if(!"".equals(activity[0])){
				return Integer.valueOf(activity[0]);
			} else {
				return -1;
			}
		}

		public void modify(Object element, String property, Object value){
			// Here the element is the TableItem, not the row, so the row array is read from its
			// data. The value is the combo's selected index, stored as its decimal string.
			TableItem item = (TableItem)element;
			String[] activity =(String[])item.getData();
			if (!activity.equals(value)){
				activity[0] = String.valueOf(value);
				tableViewer.refresh();
			}
		}
	}
}
