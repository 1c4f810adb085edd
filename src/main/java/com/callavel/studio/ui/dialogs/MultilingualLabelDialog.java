/*
 * Edits a list of language and label pairs in a table backed by a DataSet. The list constructor
 * builds the two-column data set and copies the given labels into it. createDialogArea binds that
 * set to a DataSetTableViewer with add and delete toolbar buttons, and getReturnData reads the
 * records back as LanguageLabel objects.
 */
package com.callavel.studio.ui.dialogs;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.exjface.DataSetTableViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import swing2swt.layout.BorderLayout;

/**
 * 配置多语言标签的对话框
 * 
 */
public class MultilingualLabelDialog extends Dialog {

	/**
	 * Created by initDataSet from the list constructor; createDialogArea and getReturnData both
	 * depend on it.
	 */
	DataSet dataSet; 
	private DataSetTableViewer tableViewer;
	private Table table;
	
	/**
	 * 构造函数
	 * @param parentShell
	 */
	protected MultilingualLabelDialog(Shell parentShell) {
		super(parentShell);
	}
	
	/**
	 * 构造函数
	 * @param parentShell
	 */
	public MultilingualLabelDialog(Shell parentShell,List<LanguageLabel> languageLabels) {
		this(parentShell);
		initDataSet();
		for(LanguageLabel label : languageLabels){
			// Values are given by position, so their order must match the column order from
			// initDataSet: language first, then label.
			dataSet.addRecord(new Object[]{
					label.getLanguage(),
					label.getLabel()
					});
		}

	}
	
	private void initDataSet(){
		dataSet = new DataSet(); 
		// Language is edited with a combo fed from the data source named language; label is free
		// text with a length of 300.
		dataSet.addColumn("language", "语言", "string").setDataSource("language").setEditor("ComboboxEditor");
		
		dataSet.addColumn("label", "数据", "string").setLength(300).setEditor("TextCellEditor");
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		composite.setLayout(new BorderLayout(0, 0));
		
		ToolBar toolBar = new ToolBar(composite, SWT.NONE);
		toolBar.setLayoutData("North");
		
		ToolItem addItem = new ToolItem(toolBar, SWT.PUSH);
		addItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DataRecord record = dataSet.addRecord();
				// New rows start with the language zh_CN and an empty label.
				record.setValue("language", "zh_CN");
			}
		});
		addItem.setText("添加");
		
		ToolItem delItem = new ToolItem(toolBar, SWT.PUSH);
		delItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes each record currently selected in the table from the data set, which the
				// viewer displays.
				List<DataRecord> delRecords =  dataSet.getSelectedRecord();
				for(DataRecord rec : delRecords){
					dataSet.deleteRecord(rec);	
				}
				
			}
		});
		delItem.setText("删除");
		
		tableViewer = new DataSetTableViewer(composite, SWT.FULL_SELECTION | SWT.MULTI);
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		tableViewer.setDataSet(dataSet);
		
		tableViewer.getTable().setLayoutData("Center");

		return composite;
	}
	
	protected Point getInitialSize() {
		return new Point(415, 375);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("多语言标签设置");
	}
	
	/**
	 * Builds a new list on each call from every record in data set order, including rows left with
	 * empty values.
	 */
	public List getReturnData(){
		List<LanguageLabel> list = new ArrayList<LanguageLabel>();
		for(DataRecord rec : dataSet.getDataRecords()){
			list.add(new LanguageLabel(
				rec.getString("language"),
				rec.getString("label")
			));
		}
		return list;
	}
}
