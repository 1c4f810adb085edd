/*
 * SWT composite that edits ext elements as rows of a table. Each DataSet row holds name,
 * namespace, label, owner and type, plus a hidden mElement column that references the Ext object
 * itself. Cell edits pass through a DataSet change listener, which validates the value and then
 * writes it to the element or puts the old value back. Add and delete, from the toolbar or the
 * context menu, change both the data model (addChild/removeChild) and the DataSet. loadContent or
 * setDataModel must be called before any add, edit or jump, because those use dataModel.
 */
package com.callavel.studio.ui.editors.extattr;

import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.Ext;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Label;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.DataSetChangedEvent;
import com.callavel.studio.data.DataSetChangedListener;
import com.callavel.studio.ui.editors.DataModelChangedEvent;
import com.callavel.studio.ui.editors.ontology.ModelValidateUtil;
import com.callavel.studio.ui.editors.ontology.OntologyMultyLanguageEditorDialog;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.ui.exjface.IComboDialogCellEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;

import swing2swt.layout.BorderLayout;

public class ExtAttrMainPanel extends Composite {
	
	private String filepath;
	private DataSet dataSet;
	private DataSetTableViewer tableViewer;
	/**
	 * Null until setDataModel or loadContent is called.
	 */
	private ExtAttrDataModel dataModel;

	private ToolItem deleteItem;
	private ToolItem addItem;
	private MenuItem addMenuItem;
	private boolean menuEnabled;
	private Table table;
	public ExtAttrMainPanel(Composite parent, int style) {
		super(parent, style);
		setLayout(new BorderLayout(0, 0));
		
		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData("North");
		
		addItem = new ToolItem(toolBar, SWT.RIGHT);
		addItem.setText("添加");
		addItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addExt();
			}
		});
		
		deleteItem = new ToolItem(toolBar, SWT.RIGHT);
		deleteItem.setText("删除");
		deleteItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		deleteItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteSelected();
			}
		});
		
		tableViewer = new DataSetTableViewer(this, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setLayoutData("Center");
		// initColumns creates dataSet, so it must run before setDataSet; otherwise the viewer
		// would get null.
		initColumns();
		tableViewer.setDataSet(dataSet);
		
		table = tableViewer.getTable(); 
		table.addMouseListener(new MouseListener() {
			
			public void mouseUp(MouseEvent e) {
				
			}
			
			// Rebuilds the context menu on every mouse press from the first selected row. The
			// delete, multi-language and jump entries are added only when a row is selected.
			public void mouseDown(MouseEvent e) {
				TableItem[] selItems = table.getSelection();
				Object data = null;
				TableItem ti = null;
				if(selItems != null && selItems.length > 0){
					ti = selItems[0];
					data = ti.getData();
				}
				Menu menu = createContextMenu(data, null, true, ti);
				if(menu != null) table.setMenu(menu);				
			}
			
			public void mouseDoubleClick(MouseEvent e) {
				
			}
		});
		
		table.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				if(table.getSelection().length != 0){
				}
				
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
	}

	public boolean isMenuEnabled() {
		return menuEnabled;
	}
	
	public void setMenuEnabled(boolean menuEnabled) {
		this.menuEnabled = menuEnabled;
	}
	
	/**
	 * When isTable is true, a new menu is built on the table, or under the given menu if one is
	 * passed; otherwise the given menu is filled directly. addMenuItem is overwritten on each
	 * call.
	 */
	private Menu createContextMenu(Object setData,Menu menu,boolean isTable,final Item item) {
		Menu _menu = null;
		if(isTable){
			if(menu == null) _menu = new Menu(table);
			else _menu = new Menu(menu);
		}else{
			_menu = menu;
		}
		
		addMenuItem = new MenuItem(_menu,SWT.NONE);
		addMenuItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addMenuItem.setText("添加");
		addMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addExt();
			}

		});	
		if(setData != null){		
			MenuItem itemDelete = new MenuItem(_menu, SWT.NONE);
			itemDelete.setImage(ImageManager.getIconByFileName("remove.gif"));
			itemDelete.setText("删除");
			itemDelete.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					deleteSelected();
				}

			});

			MenuItem separator1 = new MenuItem(_menu, SWT.SEPARATOR);

			MenuItem languageItem = new MenuItem(_menu, SWT.NONE);
			languageItem.setImage(ImageManager.getIconByFileName("language.gif"));
			languageItem.setText("多语言设置");
			languageItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					editMutilLanguage();
				}
			});		
			
			MenuItem separator2 = new MenuItem(_menu, SWT.SEPARATOR);
			
			MenuItem jumpToModelItem = new MenuItem(_menu,SWT.NONE);
			jumpToModelItem.setImage(ImageManager.getIconByFileName("element.gif"));
			jumpToModelItem.setText("跳转到源码");
			jumpToModelItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					jumpToSource();
				}
			});		
			jumpToModelItem.setEnabled(setData != null);

		}
		
		return _menu;
		
	}
	
	/**
	 * Column order is name, namespace, label, owner, type, mElement, and the record arrays in
	 * loadContent and addExt must use the same order. label has no editor set here; its text is
	 * changed through the multi-language dialog.
	 */
	private void initColumns() {
		dataSet = new DataSet(true);
		dataSet.addColumn("name", "名称(*)", "string").setLength(150).setEditor("TextCellEditor");
		dataSet.addColumn("namespace", "命名空间(*)", "string").setLength(250).setEditor("TextCellEditor");
		dataSet.addColumn("label", "标签名", "string").setLength(150);
		
		IComboDialogCellEditor propEditor = new IComboDialogCellEditor(){

			public void openDialog(int rowIndex) {
			}

			public List<String[]> getItems(int rowIndex) {
				// Each entry is a two-element array whose value and display text are the same
				// string. The type list below is built the same way.
				String[] types = "concept,relation,mapping,store,process,template,business-activity,auto-activity,if-else-activity,and-activity,place,static-activity,advance-rule,back-rule,execute-rule,fork-rule,join-rule,notice-rule,start-rule,transfer-rule,action,listener,procedure,config,fn".split(",");
				List<String[]> items = new ArrayList<String[]>();
				for(String s : types){
					items.add(new String[]{s,s});
				}
				return items;
			}

			public int getType(int rowIndex) {
				return 0;
			}

			public boolean isEditable(int rowIndex) {
				return false;
			}
			
		};
		Map<String, Object> propParam =new HashMap<String, Object>();
		propParam.put("editor", propEditor);  
		dataSet.addColumn("owner", "所属模型元素", "string").setEditor("ComboDialogCellEditor").setLength(150).setDsParams(propParam);
		
		IComboDialogCellEditor typeEditor = new IComboDialogCellEditor(){
            
            public void openDialog(int rowIndex) {
            }

            public List<String[]> getItems(int rowIndex) {
				String[] types = "String,Integer,Long,Double,Boolean,Float,DateTime,Date,Time,Decimal,List,Map,Xml".split(",");
				List<String[]> items = new ArrayList<String[]>();
				for(String s : types){
					items.add(new String[]{s,s});
				}
				return items;
            }

            public int getType(int rowIndex) {
                return 0;
            }

            public boolean isEditable(int rowIndex) {
                return false;
            }
            
        };
        Map<String, Object> typeParam =new HashMap<String, Object>();
        typeParam.put("editor", typeEditor);  
		dataSet.addColumn("type", "类型(*)", "string").setEditor("ComboDialogCellEditor").setDsParams(typeParam);
		
		dataSet.addColumn("mElement", "mElement").setVisible(false);
		
		dataSet.addDataSetChangedListener(new DataSetChangedListener() {
			public void dataSetChanged(DataSetChangedEvent event) {
				// Only events whose type code is 2 are handled; every other event type is ignored.
				if(event.getEventType() == 2){
					// Null values become empty strings. The old value is kept as a string, so a
					// rejected edit restores it: changing a name from "a" to an invalid value puts
					// "a" back into the cell.
					String oldValue = (event.getOldValue() == null) ? "" : event.getOldValue() + "";
					DataRecord changedRecord = event.getDatarecord();
					Object newValue = (event.getNewValue() == null) ? "" : event.getNewValue();
					IMElement property = (IMElement) changedRecord.getValue("mElement");
					String attributeName = event.getFieldName();
					// Validation gets the data model and the shell along with the element,
					// attribute and new value. The element is changed only when validation passes.
					if(ModelValidateUtil.validateElementAttribute(dataModel,property,attributeName,newValue,getShell())){
						property.setProperty(attributeName, newValue);
					}else{
						changedRecord.setValue(attributeName,oldValue,false);
					}
				}
			}
		});  
	}

	/**
	 * Reads the "ownerElement" user data of the selected element as an IndexedRegion and sends its
	 * start offset, with code 6, to the data model's listeners.
	 */
	private void jumpToSource(){
		IMElement element = (IMElement)getSelectedExt();
		IndexedRegion indexedRegion = (IndexedRegion) element.getUserData("ownerElement");
		int offset = indexedRegion.getStartOffset();
		dataModel.fireEvent(new DataModelChangedEvent(this,offset,6));
	}
	
	/**
	 * Uses only the first selected table item, and returns null when nothing is selected.
	 */
	private Ext getSelectedExt(){
		TableItem[] items = table.getSelection();
		if(items.length < 1) return null;
		DataRecord record = (DataRecord)items[0].getData();
		return (Ext)record.getValue("mElement");
	}
	
	public void setDelButtonState(boolean state){
		deleteItem.setEnabled(state);
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
	
	public void setDataModel(ExtAttrDataModel dataModel){
		this.dataModel = dataModel;
	}
	
	/**
	 * The dialog starts from the selected ext's label list. On OK, the label cell of the first
	 * selected row is reset to the element's local label text and the viewer is refreshed.
	 */
	public void editMutilLanguage(){
		if(getSelectedExt()!=null){
			OntologyMultyLanguageEditorDialog dialog = new OntologyMultyLanguageEditorDialog(StudioPlugin2.getShell(), getSelectedExt().getLabelList()){
				@Override
				public void okAction(List<Label> labelList)  {
					updateIMElementLabel(getSelectedExt(), labelList);
					TableItem item = table.getSelection()[0];
					DataRecord record = (DataRecord)item.getData();
					record.setValue("label",getSelectedExt().getLocalLabelText(),false);
					tableViewer.refresh();
				}
				
			};
			dialog.open();
		}
	}
	
	/**
	 * Attaches the model, clears all rows and resets the dirty flag, then adds one row per ext in
	 * the model's list order.
	 */
	public void loadContent(ExtAttrDataModel model){
		setDataModel(model);
		dataSet.removeAll();
		model.setDirty(false);
		List<Ext> extList = (List<Ext>) (List) model.getExtList();
		for(Ext ext : extList){
			dataSet.addRecord(new Object[]{ext.getName(), ext.getNamespace(), ext.getLocalLabelText(),ext.getOwner(),ext.getType(),ext});
		}
	}
	
	/**
	 * The new, empty Ext is added to the model before its blank row. The last row is then selected
	 * both in the table widget and in the DataSet, so a following delete acts on it.
	 */
	private void addExt(){
		Ext ext = new Ext();
		dataModel.addChild(ext);
		DataRecord record = dataSet.addRecord(new Object[]{"", "", "","","",ext});
		tableViewer.refresh();
		tableViewer.setSelection(null);
		tableViewer.getTable().select(table.getItemCount()-1);
		List<DataRecord> records = new ArrayList<DataRecord>();
		records.add(record);
		dataSet.setSelectedRecord(records);
	}
	
	/**
	 * Each selected record is found by identity, then removed from both the model and the DataSet.
	 * firstIndex keeps the index of the first removal, and that position is then reselected,
	 * clamped to the last row. For example, with five rows, if the selection lists row 1 before
	 * row 3, firstIndex is 1 and former row 2 ends up selected; deleting only row 4 clamps the
	 * index from 4 to 3.
	 */
	private void deleteSelected() {
		List<DataRecord> selectedRecords = (List<DataRecord>) (List) dataSet.getSelectedRecord();
		int firstIndex = -1;
		
		for(DataRecord recordToDel : selectedRecords){
			for(int i = 0; i < dataSet.getData().size();i++){
				DataRecord record = (DataRecord)dataSet.getData().get(i);
				// Records without an mElement are never removed.
				if(record == recordToDel && record.getValue("mElement") != null){
					dataModel.removeChild((IMElement)record.getValue("mElement"));
					dataSet.remove(recordToDel);
					firstIndex = (firstIndex == -1) ? i : firstIndex;
					break;
				}
			}
		}
		
		tableViewer.refresh();
		
		// Leaves nothing selected when the table is empty or no record was removed.
		if(dataSet.getData().size() == 0 || firstIndex == -1) return;
		
		if(firstIndex > (dataSet.getData().size() - 1)){
			firstIndex = dataSet.getData().size() - 1;
		}
		tableViewer.getTable().select(firstIndex);
		List<DataRecord> records = new ArrayList<DataRecord>();
		records.add((DataRecord)dataSet.getData().get(firstIndex));
		dataSet.setSelectedRecord(records);
	}

	public ExtAttrDataModel getDataModel() {
		return dataModel;
	}

	public void setConcept(Concept concept) {
		
	}

	/**
	 * Like enabledAddButton, this toggles only the add tool item; the delete button is set through
	 * setDelButtonState.
	 */
	public void enabledButton(boolean enable) {
		addItem.setEnabled(enable);
	}
	
	public void enabledAddButton(boolean enable){
		addItem.setEnabled(enable);		
	}

	public void cleanData() {
		
	}

	public TableViewer getTableViewer(){
		return tableViewer;
	}
	
}
