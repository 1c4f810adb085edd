/*
 * A selector dialog that shows a DataSet either as a table (display style 2) or as a tree (any
 * other style), with a text filter above it and OK, Cancel and Refresh buttons below. Only one of
 * tableViewer and treeViewer is left non-null by createDialogArea, and the filter, key and refresh
 * handlers check which one exists. In multi-select mode the "selected" column of each record holds
 * the choice, set by the select-all and clear-all toolbar buttons or by initSelectedData.
 * Otherwise the data set's own selected records are used. On OK, buttonPressed copies the chosen
 * records into the inherited return data and then closes the dialog.
 */
package com.callavel.studio.ui.exjface;

import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.TreeDataHandler;
import com.callavel.studio.ui.commonpanel.TextFilterComposite;
import com.callavel.studio.ui.editors.xui.BaseSelectorDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;

import swing2swt.layout.BorderLayout;

public class CommonSelectorDialog extends BaseSelectorDialog{

	private String title;
	private int width = 450;
	private int height = 500;	
	/**
	 * Drives several branches: whether the "selected" column stays visible, whether the select-all
	 * and clear-all toolbar is built, whether a double-click confirms, and which path OK takes.
	 */
	boolean multiSelect = false;
	/**
	 * When true and the dialog is in single-select mode, a double-click on a row confirms the
	 * dialog as if OK were pressed.
	 */
	private boolean endterReturn = true;
	
	private String dataSourceName;
	private Map<String,Object> params = new HashMap<String,Object>();
	private Table table;
	public DataSetTableViewer tableViewer;//表
	DataSetTreeViewer treeViewer;//树
	DataSet dataSet;
	/**
	 * Button id of the Refresh button, passed to createButton and matched in buttonPressed next to
	 * the standard OK and Cancel ids.
	 */
	private static int refreshId = 100;
	List extraRecords = new ArrayList();
	private String selectorName;
	TextFilterComposite filterComposite;


	/**
	 * @param shell
	 * @param title 对话框标题
	 * @param dataSourceName 数据源名称
	 * @param params 数据源参数信息
	 * @param multiSelect 是否可以多选
	 */
	
	public CommonSelectorDialog(Shell shell,
			String title,
			String dataSourceName,
			Map<String,Object> params,
			boolean multiSelect
			) {
		// This constructor does not assign dataSet, so hideSelectedColumn has nothing to act on
		// here.
		super(shell);
		this.title = title;
		this.dataSourceName = dataSourceName;
		this.params = params;
		this.multiSelect = multiSelect;
		Map<String,Object> paramMap = (null == params) ? new HashMap<String,Object>() : params;
		
		hideSelectedColumn(multiSelect);
	}
	
	public CommonSelectorDialog(Shell shell,
			String title,
			DataSet dataSet,
			boolean multiSelect)
	{
		super(shell);
		this.title = title;
		this.multiSelect = multiSelect;
		if(null == this.params){
			this.params = new HashMap<String,Object>();
		}		
		this.dataSet = dataSet;
		// In single-select mode this hides the "selected" checkbox column before the viewer is
		// built.
		hideSelectedColumn(multiSelect);
	}
	
	/**
	 * Only ever hides the column: with multiSelect true, or with no data set or no "selected"
	 * column, nothing changes.
	 */
	public void hideSelectedColumn(boolean multiSelect){
		if(!multiSelect && null != dataSet){
			//不显示多选的列
			DataColumn dataColumn = dataSet.getDataColumn("selected");
			if(null != dataColumn){
				dataColumn.setVisible(false);
			}
		}
	}
	/**
	 * 设置高度和宽度
	 * @param width
	 * @param height
	 */
	public void setSize(int width,int height){
		this.width = width;	
		this.height = height;	
	}
	
	@SuppressWarnings("unchecked")
	public CommonSelectorDialog(Shell parentShell,String selectorName) {
		super(parentShell);
		this.selectorName = selectorName;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new BorderLayout(0, 0));

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(BorderLayout.NORTH);
		
		filterComposite = new TextFilterComposite(composite, SWT.NONE, true) {
			@Override
			public void doFilter(String filterText) {
				if (tableViewer != null) {
					// Reads the text from filterComposite instead of the filterText argument and
					// hands it to whichever viewer exists.
					tableViewer.filter(filterComposite.getFilterText());
				} else if (treeViewer != null) {
					treeViewer.filter(filterComposite.getFilterText());
				}
			}
		};
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// 在过滤框中按下方向键时，焦点移到树或表格的第一行
		filterComposite.getText().addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent event) {
				// Lets the Down arrow move focus from the filter box into the list, selecting the
				// first item so keyboard navigation can continue.
				if (event.keyCode == SWT.ARROW_DOWN) {
					if(treeViewer != null){
						treeViewer.getTree().setFocus();						
						// Guard needed because getItem(0) on an empty tree would throw.
						if(treeViewer.getTree().getItemCount() > 0){
							treeViewer.getTree().select(treeViewer.getTree().getItem(0));
						}
					}
					else if(tableViewer != null){
						tableViewer.getTable().setFocus();
						tableViewer.getTable().select(0);
					}
					
				}
			}
		});

		// The toolbar exists only in multi-select mode, since its buttons work by setting the
		// "selected" column.
		if(multiSelect){
			Composite composite_1 = new Composite(composite, SWT.NONE);
			composite_1.setLayout(new FillLayout());
			composite_1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
							
			ToolBar toolBar = new ToolBar(composite_1, SWT.FLAT | SWT.RIGHT);
			ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
			toolItem.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent arg0) {
					if(multiSelect){//多选处理赋值 
						List<DataRecord> list = dataSet.getData();					
						//选择树
						handleSelectedData(new TreeDataHandler() {
							public void excute(DataRecord dataRecord) {
								// Select all honours the filter: with non-blank filter text only
								// records whose isMatch is true get selected; with blank text
								// every record does, including children reached through
								// handleSelectedData.
								if(!"".equals(filterComposite.getFilterText().trim())){
									if(dataRecord.isMatch()){
										dataRecord.setValue("selected", true);
									}
								}	
								else{
									dataRecord.setValue("selected", true);
								}
							}
						}, list);
						
						// The viewers are refreshed after the data changes so that the checkboxes
						// show the new values.
						if(treeViewer != null){
							treeViewer.refresh();
						}
						
						
						if(tableViewer != null){
							tableViewer.refresh();
						}
					}
				}
			});
			toolItem.setText("全 选");		
			//全取消
			ToolItem toolItem_1 = new ToolItem(toolBar, SWT.PUSH);
			toolItem_1.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent arg0) {
					if(multiSelect){//多选处理赋值 
						List<DataRecord> list = dataSet.getData();					
						//选择树
						handleSelectedData(new TreeDataHandler() {
							@Override
							public void excute(DataRecord dataRecord) {
								// Clear all ignores the filter and unselects every record, hidden
								// ones included.
								dataRecord.setValue("selected", false);						
							}
						}, list);
						
						if(treeViewer != null){
							treeViewer.refresh();
						}
						
						
						if(tableViewer != null){
							tableViewer.refresh();
						}
					}
				}
			});
			toolItem_1.setText("全取消");			
		}
		if (dataSet != null) {
			// Style 2 builds a table; any other value builds a tree.
			if(dataSet.getDisplayStyle() == 2){
				//表格形式
				tableViewer = new DataSetTableViewer(container, SWT.FULL_SELECTION | SWT.BORDER);
				table = tableViewer.getTable();
				table.setLayoutData(BorderLayout.CENTER);
										
				//设置表头可见和行可见
				table.setLinesVisible(true);
				table.setHeaderVisible(true);
				tableViewer.setDataSet(dataSet);//初始化表格
				
				tableViewer.getTable().addKeyListener(new KeyAdapter(){
					public void keyReleased(KeyEvent e) {
						// Pressing 'f' in the list sends focus back to the filter box.
						if(e.keyCode == 'f'){
							filterComposite.getText().setFocus();
						}
					}
				});
				
				tableViewer.getTable().addMouseListener(new MouseAdapter(){
					public void mouseDoubleClick(MouseEvent arg0) {
						if(!multiSelect && endterReturn){
							buttonPressed(IDialogConstants.OK_ID);
						}
					}
					public void mouseDown(MouseEvent arg0) {
					}
					
				});
				
				// Preselects the first row when there are rows; updateSelectionData then makes the
				// data set's selection match what the table shows.
				if(tableViewer.getTable().getItemCount() > 0){
					tableViewer.getTable().setFocus();
					tableViewer.getTable().select(0);
					tableViewer.updateSelectionData();
				}
				
				treeViewer = null;

			}
			else{
				
				int treeStyle = SWT.BORDER;
				
				// With more than one visible column, FULL_SELECTION highlights the whole row and
				// not just the first cell.
				if(dataSet.getVisibleColCount() > 1){//多列
					treeStyle  = treeStyle|SWT.FULL_SELECTION;
				}
				
				treeViewer =new DataSetTreeViewer(container,treeStyle);						
				treeViewer.setDataset(dataSet);
				treeViewer.getTree().setLayoutData(BorderLayout.CENTER);
				
				treeViewer.getTree().addKeyListener(new KeyAdapter(){
					public void keyReleased(KeyEvent e) {
						if(e.keyCode == 'f'){
							filterComposite.getText().setFocus();
						}
					}
				});
				
				treeViewer.getTree().addMouseListener(new MouseAdapter(){
					public void mouseDoubleClick(MouseEvent arg0) {					
						// A double-click toggles the first selected node: it collapses the node if
						// expanded, otherwise expands it one level; in single-select mode it then
						// also confirms.
						if(treeViewer.getTree().getSelectionCount() > 0){
							TreeItem treeItem = treeViewer.getTree().getSelection()[0];
							if(treeItem.getExpanded()){
								treeItem.setExpanded(false);
							}
							else{
								treeViewer.expandToLevel(treeViewer.getTree().getSelection()[0].getData(), 1);
							}
						}
						
						if(endterReturn && !multiSelect){
							buttonPressed(IDialogConstants.OK_ID);
						}
					}					
				});

				tableViewer = null;
			}
		}
		else{
			// Shown when no data set is available; the dialog still opens with just the filter
			// area.
			MessageDialog.openError(getShell(), "错误", "数据源" + dataSourceName + "不存在");
		}
		return container;
	}

	
	protected void buttonPressed(int buttonId) {		 
		if (IDialogConstants.OK_ID == buttonId) {
			
			// Any earlier return data is cleared first so that repeated OK presses do not add
			// records twice.
			clearReturnData();
			clearUnSelectedData();
			DataColumn dataColumn = dataSet.getDataColumn("selected");
			//多选并且显示了复选列
			if (multiSelect && dataColumn != null && dataColumn.isVisible()) {
				List<DataRecord> dataRecords = dataSet.getDataRecords();
				
				//多选处理赋值 
				handleSelectedData(new TreeDataHandler() {
					public void excute(DataRecord dataRecord) {
						//数据记录没有子节点的才属于返回记录
						if(dataRecord.getChildList().isEmpty()){							
							//值记录
							if(dataRecord.getBoolean("selected")){
								addData(dataRecord);
							}else{
								addUnSelectedData(dataRecord);
							}	
						}						
					}
				}, dataRecords);
				
			}
			else{
				List<DataRecord> selectedDataRecord = dataSet.getSelectedRecord();
			
				// With nothing selected the dialog stays open; the warning appears only in table
				// mode, because table is null for trees.
				if(selectedDataRecord.size() == 0){
					if (table != null) {
						MessageDialog.openWarning(table.getShell(), "提示",
						"没有选择记录!");
					}
					return;
				}
				
				setData(selectedDataRecord);
				//初始化未选择数据
				setUnSelectedData(dataSet.getUnSelectedRecord());
			}
			
			// Reached only after the return data is filled; okPressed then closes the dialog.
			okPressed();

		} else if (IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
		}
		else if(refreshId == buttonId){
			// Refresh does nothing when params is null.
			if(null == params){
				return;
			}
			//重新同步数据源
			if(null != dataSet){
				hideSelectedColumn(multiSelect);
				int style = dataSet.getDisplayStyle();
				// Rebinds the same data set so the viewer rebuilds its rows; style 2 also
				// reselects the first row, style 1 rebinds the tree, and any other style leaves
				// the view unchanged.
				if(style == 2){
					//重新同步数据源
					tableViewer.setDataSet(dataSet);
					table.select(0);
				}
				else if(style == 1){
					treeViewer.setDataset(dataSet);
				}				
			}		
		}
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
		createButton(parent, refreshId, "刷新", false);
	}

	/**
	 * Adds maximize and resize to the inherited style so the user can enlarge the list.
	 */
	protected int getShellStyle() {
		int style = super.getShellStyle();
		style = style | SWT.MAX;
		style = style | SWT.RESIZE;
		return style;
	}

	protected Point getInitialSize() {
		return new Point(width, height);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	public boolean isEndterReturn() {
		return endterReturn;
	}

	public void setEndterReturn(boolean endterReturn) {
		this.endterReturn = endterReturn;
	}
	
	/**
	 * Depth-first pre-order walk: each record is handled before its children, so for A with
	 * children B and C the handler sees A, B, C.
	 */
	public void handleSelectedData(TreeDataHandler treeDataHandler, List<DataRecord> list){
		for(DataRecord dataRecord : list){
			//选择树
			treeDataHandler.excute(dataRecord);
			List<DataRecord> childList = dataRecord.getChildList();
			if(!childList.isEmpty()){
				handleSelectedData(treeDataHandler, childList);
			}
		}
	}

	/**
	 * 初始化选中行
	 * @param values
	 */
	public void initSelectedData(String values){
		int selectedCount = 0;
		if(multiSelect){
			if(!"".equals(values) && values != null){
				List<DataRecord> dataRecords = dataSet.getDataRecords();
				for(DataRecord dataRecord : dataRecords){
					String nameValue = dataRecord.getString("name");
					if(Arrays.asList(values.split(",")).contains(nameValue)){
						dataRecord.setValue("selected", true);
						selectedCount ++;
					}
				}
			}
			
		}
	}
}
