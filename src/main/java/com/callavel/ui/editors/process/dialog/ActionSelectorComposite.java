/*
 * Builds an action selection panel with a checkbox for showing global actions, "select all" and
 * "clear all" buttons in multi-select mode, a filter text box, and either a table or a tree
 * viewer. setDataSet stores the full source set, and syncDataSet derives the displayed dataSet
 * from it: every record when the checkbox is checked, otherwise only records whose "global" value
 * is "false". Multi-select state lives in each record's "selected" value, which the toolbar
 * buttons and initSelectedData write. traverseRecords walks those records and their child lists.
 * The constructor builds the widgets, so setDataSet must be called after construction and before
 * the checkbox is used, because syncDataSet reads sourceDataSet.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.ModelDataSourceManager;
import com.callavel.studio.data.TreeDataHandler;
import com.callavel.studio.ui.commonpanel.TextFilterComposite;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/** 
 * 事件名称选择面板
 * 条件：通过列表、目录树选择事件，支持多选
 */
public class ActionSelectorComposite extends Composite{
    /**
     * Displayed set: replaced with a new set by syncDataSet when the checkbox is unchecked, and
     * emptied and refilled in place when it is checked.
     */
    DataSet dataSet;
    /**
     * Full set passed to setDataSet; syncDataSet filters it into dataSet and never changes it.
     */
    private DataSet sourceDataSet;
	private DataSetTableViewer tableViewer;
	private DataSetTreeViewer treeViewer;
    boolean multiSelect = false;//是否多选
    private boolean treeMode = false;
    private Button globalButton;
	
	TextFilterComposite filterComposite;

	/**
	 * 创建构造器
	 * @param parent
	 * @param style
	 * @param multiSelect
	 * @param treeMode
	 */
	public ActionSelectorComposite(Composite parent, int style, boolean multiSelect, boolean treeMode){
		super(parent, style);
		this.multiSelect = multiSelect;
		this.treeMode = treeMode;
		createContentArea();
	}
	
    /**
     * Exactly one viewer is non-null after createContentArea, so the current filter text goes to
     * whichever mode was chosen at construction.
     */
    private void applyFilter() {
        if (tableViewer != null) {
            tableViewer.filter(filterComposite.getFilterText());
        } else if (treeViewer != null) {
            treeViewer.filter(filterComposite.getFilterText());
        }
    }
	
    protected void createContentArea() {
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
        setLayout(gridLayout);

        Composite parent = new Composite(this, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
        parent.setLayout(layout);
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        // Toggling re-derives dataSet from the source set, but only the table viewer is refreshed
        // here.
        globalButton = new Button(parent, SWT.CHECK);
        globalButton.setText("显示全局Action");
        globalButton.addSelectionListener(new SelectionAdapter(){
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		syncDataSet();
        		if (tableViewer != null) {
        			tableViewer.refresh();
        		}
        	}
        });
        // Fills the second cell of the two-column grid, so the checkbox sits alone on the first
        // row.
        new Label(parent, SWT.NONE);
        
        if(multiSelect){
        	ToolBar bar = new ToolBar( parent, SWT.RIGHT | SWT.FLAT);
            ToolItem button = new ToolItem (bar, SWT.PUSH);
            button.addSelectionListener(new SelectionAdapter(){
                public void widgetSelected(SelectionEvent evt){
                	if(multiSelect){
	                    List<DataRecord> list=dataSet.getData();
	                    traverseRecords(new TreeDataHandler(){
	                        public void excute(DataRecord dr){
	                        	// When the filter text is not blank, only records whose isMatch is
	                        	// true are selected; with a blank filter every record is selected,
	                        	// children included, because traverseRecords recurses.
	                        	if(!"".equals(filterComposite.getFilterText().trim())){//监测是是否为筛选状态
            	            		if(dr.isMatch()){
            	            			dr.setValue("selected", true);
            	            		}
	            	            } else {
	            	            	dr.setValue("selected", true);
	            	            }
	                        }
	                    }, list);
	                    refreshViews();
                	}
                }
            });
            button.setText("全 选");
            button = new ToolItem (bar, SWT.PUSH);
            button.addSelectionListener(new SelectionAdapter(){
                public void widgetSelected(SelectionEvent evt){
                	if(multiSelect){
	                    List<DataRecord> list=dataSet.getData();
	                    traverseRecords(new TreeDataHandler(){
	                        public void excute(DataRecord dr){
                                // Clearing ignores the filter and unselects every record,
                                // including ones hidden by it.
                                dr.setValue("selected", false);
	                        }
	                    }, list);
	                    refreshViews();
                	}
                }
            });
            button.setText("全取消");
        }
        
        //创建过滤器输入框
        filterComposite = new TextFilterComposite(parent, SWT.NONE, true) {
            @Override
            public void doFilter(String param) {
                applyFilter();
            }
        };
        filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        if (!treeMode) {
            tableViewer = new DataSetTableViewer(this, SWT.FULL_SELECTION | SWT.BORDER);
            Table table = tableViewer.getTable();
            table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            table.setLinesVisible(true);
            table.setHeaderVisible(true);

            tableViewer.getTable().addKeyListener(new KeyAdapter(){
                public void keyReleased(KeyEvent e){
                    if((e.keyCode == 102) ){//按F键时聚焦过滤输入框
                    	filterComposite.setFocus();
                    }
                }
            });
            // Only when the table already has rows is the first row focused, selected and pushed
            // through updateSelectionData.
            if(tableViewer.getTable().getItemCount() > 0){
            	tableViewer.getTable().setFocus();
            	tableViewer.getTable().select(0);
            	tableViewer.updateSelectionData();
            }
            // The unused viewer is nulled so applyFilter and refreshViews pick the right one.
            treeViewer = null;
        } else {
            treeViewer = new DataSetTreeViewer(this, SWT.FULL_SELECTION | SWT.BORDER);
            Tree table = treeViewer.getTree();
            // Unlike the table, the tree does not take the extra vertical space.
            table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
            table.setLinesVisible(true);
            table.setHeaderVisible(true);
            table.addKeyListener(new KeyAdapter(){
                public void keyReleased(KeyEvent e){
                    if ((e.keyCode == 102)) {//按F键时聚焦过滤输入框
                        filterComposite.setFocus();
                    }
                }
            });
			table.addMouseListener(new MouseAdapter() {
				public void mouseDoubleClick(MouseEvent e) {
					if (treeViewer.getTree().getSelectionCount() > 0) {
						TreeItem item = treeViewer.getTree().getSelection()[0];
						// Double-click toggles the selected item: it collapses an expanded item,
						// otherwise it expands it one level through the viewer.
						if (item.getExpanded())  {
			                item.setExpanded(false);
			            }
			            else {
			                treeViewer.expandToLevel(treeViewer.getTree().getSelection()[0].getData(), 1);
						}
					}
				}
			});
            // The table viewer is nulled so that applyFilter and refreshViews only use the tree.
            tableViewer = null;
        }
    }
    
    final void refreshViews(){
        if(treeViewer != null) treeViewer.refresh();
        if(tableViewer != null) tableViewer.refresh();
    }
    
    /**
     * Depth-first, parent before children: for a parent with children A and B, the order is
     * parent, A, A's descendants, then B. Only records with a non-empty child list are descended
     * into.
     */
    final void traverseRecords(TreeDataHandler dh,List<DataRecord> list){
    	for(DataRecord dr:list){
            dh.excute(dr);
            List childList=dr.getChildList();
            if(!childList.isEmpty()){
    	        traverseRecords(dh,(List<DataRecord>)childList);
            }
        }
    }
    
    /**
     * Marks records whose "name" matches an entry in the comma-separated list, for example "a,b"
     * selects names a and b. Entries are not trimmed, so "a, b" looks for " b". Nothing happens in
     * single-select mode or for null or empty input, and the counter i is never read.
     */
    public void initSelectedData(String data) {
    	int i = 0;
    	if(multiSelect){
	    	if (!"".equals(data) && data != null) {
	    		for(DataRecord dr : dataSet.getDataRecords()){
	    			if(Arrays.asList(data.split(",")).contains(dr.getString("name"))){
	    				dr.setValue("selected", true);
	    				i ++;
	    			}
	    		}
	    	}
    	}
    }
    
    /**
     * syncDataSet runs first so this.dataSet exists before its first column is examined and handed
     * to the viewers.
     */
    public void setDataSet(DataSet dataSet){
    	sourceDataSet = dataSet;
    	syncDataSet();
		// In single-select mode the viewer's own selection is used instead of the "selected"
		// value, so that column is hidden when it is first.
		if (!multiSelect && "selected".equals(this.dataSet.getDataColumn(0).getFieldName())) {
			this.dataSet.getDataColumn(0).setVisible(false);
		}
    	if (treeViewer != null) {
    		treeViewer.setDataset(this.dataSet);
    	}
        if (tableViewer != null) {
            tableViewer.setDataSet(this.dataSet);
        }
    }
    
    /**
     * The "global" value is compared as the string "false", so records with any other value are
     * shown only while the checkbox is checked.
     */
    private void syncDataSet(){
    	if(globalButton.getSelection()){
    		dataSet.removeAll();
    		for(DataRecord dr : sourceDataSet.getData()){
    			dataSet.addRecord(dr);
    		}
    	} else {
    		// A fresh set is created each time, so a set obtained earlier from getDataSet stops
    		// tracking the view.
    		dataSet = ModelDataSourceManager.createNameCodeDataSet("Action");
    		for(DataRecord dr : sourceDataSet.getData()){
    			if(dr.getValue("global").equals("false")){
    				dataSet.addRecord(dr);
    			}
    		}
    	}
    	// Only the table viewer is rebound here; the tree viewer receives its set in setDataSet.
    	if (tableViewer != null) {
    		tableViewer.setDataSet(dataSet);
    	}
    }
    
    public DataSet getDataSet(){
    	return dataSet;
    }
}
