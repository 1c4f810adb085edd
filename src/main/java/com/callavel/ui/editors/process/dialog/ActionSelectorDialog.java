/*
 * Wraps ActionSelectorComposite in a resizable JFace dialog with OK and Cancel buttons. The caller
 * sets the data set before opening, because createDialogArea passes it to the composite.
 * Afterwards the caller reads the result through getSelections, getFirstSelection or getValue. In
 * multi-select mode these walk the dialog's data set for records whose "selected" string is
 * "true". In single-select mode they ask the composite's displayed set for its selected records.
 * The title and initial size are optional, with the window text left as is and a 535 by 475
 * default.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.TreeDataHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** 
 * Action名称选择对话框
 */
public class ActionSelectorDialog extends Dialog{
	private ActionSelectorComposite selectorComposite;
	private boolean multiSelect;
	private boolean treeMode;
	private DataSet dataSet;
	private String title;
	private Point initialSize;
	
	/**
	 * Delegating constructors leave the title and size null, so configureShell keeps the shell
	 * text and getInitialSize uses the default.
	 */
	public ActionSelectorDialog(Shell parentShell, boolean multiSelect, boolean treeMode){
		this(parentShell, multiSelect, treeMode, null, null);
	}
	
	public ActionSelectorDialog(Shell parentShell, boolean multiSelect, String title){
		this(parentShell, multiSelect, false/*treeMode*/, title, null);
	}
	
	public ActionSelectorDialog(Shell parentShell, String title){
		this(parentShell, true/*multiSelect*/, false/*treeMode*/, title, null);
	}
	
	public ActionSelectorDialog(Shell parentShell, boolean multiSelect, boolean treeMode, String title, Point initialSize) {
		super(parentShell);
		this.multiSelect = multiSelect;
		this.treeMode = treeMode;
		this.title = title;
		this.initialSize = initialSize;
	}
	
	/**
	 * This constructor does not delegate, so initialSize stays null and the 535 by 475 default
	 * applies unless setInitialSize is called.
	 */
	public ActionSelectorDialog(Shell parentShell, boolean multiSelect, boolean treeMode, String title) {
		super(parentShell);
		this.multiSelect = multiSelect;
		this.treeMode = treeMode;
		this.title = title;
	}

	@Override
	protected Control createDialogArea(Composite parent){
		Composite composite = (Composite) super.createDialogArea(parent);
		selectorComposite = new ActionSelectorComposite(composite, SWT.NONE, multiSelect, treeMode);
		selectorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));		
		// Passes whatever setDataSet stored, so setDataSet must come before open.
		selectorComposite.setDataSet(dataSet);//初始化数据源
		return composite;
	}
	
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }
    
    protected boolean isResizable() {
        return true;
    }
    @Override
    protected Point getInitialSize() {
    	if (initialSize != null){
    		return initialSize;
    	}
        return new Point(535, 475);
    }
    
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (title != null) {
            shell.setText(title);
        }
    }
	
	public void setDataSet(DataSet dataSet){
		this.dataSet = dataSet;
	}
	
	public DataSet getDataSet(){
		return dataSet;
	}
	
	/**
	 * 获取指定列值
	 * @param column
	 * @return
	 */
	public String getValue(String column) {
    	// Returns "" when nothing is selected or the column value is null, never null.
    	String value = "";
    	DataRecord selectedDr = getFirstSelection();
    	if (selectedDr != null) {
    		String str = selectedDr.getString(column);
    		value = str == null ? "" : str;
    	}
    	return value;
    }
	
	/**
	 * 获取第一个选中的DataRecord
	 * @return
	 */
	public DataRecord getFirstSelection() {
    	// "First" follows the order of getSelections, which is the traversal order in multi-select
    	// mode.
    	List<DataRecord> datas = getSelections();
    	if (datas.size() > 0) {
    		return datas.get(0);
    	}
    	return null;
    }
	
	/**
	 * 获取选中的DataRecord
	 * @return
	 */
	public List<DataRecord> getSelections() {
    	final List<DataRecord> selectedDrs = new ArrayList<DataRecord>();
    	// The dialog's set is the source set, and syncDataSet adds those same record objects to
    	// the displayed set, so "selected" values written in the panel are seen here, including on
    	// records currently hidden by the global filter.
    	if (multiSelect) {
    		List<DataRecord> drs = dataSet.getData();
        	selectorComposite.traverseRecords(new TreeDataHandler() {
        		public void excute(DataRecord dr) {
        			if ("true".equals(dr.getString("selected"))) {
        				selectedDrs.add(dr);
        			}
        		}
        	}, drs);
    		return selectedDrs;
    	} else {
    		// Single-select relies on the composite's current displayed set and its selected
    		// records.
    		return selectorComposite.getDataSet().getSelectedRecord();
    	}
    }

	/**
	 * 设置窗口大小
	 * @param width
	 * @param height
	 */
	public void setInitialSize(int width, int height){
		// Overrides any size given to the constructor and only takes effect if called before the
		// dialog opens.
		this.initialSize = new Point(width, height);
	}
	
	/**
	 * 设置窗口标题
	 * @param title
	 */
	public void setTitle(String title){
		this.title = title;
	}
}
