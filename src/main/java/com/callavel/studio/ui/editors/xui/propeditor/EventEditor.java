/*
 * Shows the event items of one XUI element as a two-level tree (group rows, then event rows) and
 * places an inline EventValueEdit control in the value column of each event row. setXuiElements
 * rebuilds the dataset from the last element it is given, and refreshEditors then replaces every
 * inline editor. Pressing Enter or leaving a cell calls commitEventValue, which writes the typed
 * method name back to the data model in a way that depends on the event type. Double-clicking a
 * cell finds or creates the JavaScript method in the parent editor's JS page. parentEditorPart
 * must be set before setXuiElements, because building the editors reads the JS document.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import com.callavel.design.model.ModelUtil;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.editors.XuiMutiPageEditorPart;
import com.callavel.studio.ui.editors.xui.EventItem;
import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.XuiTreePanel;
import com.callavel.studio.ui.editors.xui.js.JsModelClass;
import com.callavel.studio.ui.editors.xui.js.Token;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;
import com.callavel.studio.ui.exjface.DatasetTableLabelProvider;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractTextEditor;

/**
 * 事件编辑器
 */
public class EventEditor extends Composite {

	private DataSetTreeViewer treeViewer;

	private XuiMutiPageEditorPart parentEditorPart;

	/**
	 * Columns are eventName, eventValue, desc and eventData; the hidden eventData column holds the
	 * EventItem object itself, and group rows hold null there.
	 */
	private DataSet dataSet = null;

	/**
	 * Holds one TreeEditor per event row; refreshEditors disposes all of them and rebuilds them
	 * each time the element changes.
	 */
	private List<TreeEditor> treeEditors = new ArrayList<TreeEditor>();

	private XuiTreePanel treePanel;

	private XuiElement currentElement;

	/**
	 * The three adapters are shared by every inline editor, so removeEditorListeners can detach
	 * them by identity before an editor is disposed.
	 */
	private MouseAdapter mouseDoubleClickAdapter;

	private KeyAdapter keyPressAdapter;

	private FocusAdapter focusLostAdapter;

	/**
	 * Holds at most one pending column-resize job at a time, because each new tree resize cancels
	 * and clears the earlier ones.
	 */
	List<Job> resizeJobs = new ArrayList<Job>();

	public XuiMutiPageEditorPart getParentEditorPart() {
		return parentEditorPart;
	}

	public void setParentEditorPart(XuiMutiPageEditorPart parentEditorPart) {
		this.parentEditorPart = parentEditorPart;
	}

	public EventEditor(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new FillLayout());
		treeViewer = new DataSetTreeViewer(this, SWT.BORDER);
		
		treeViewer.setDefineExpandLevel(2);
		

		treeViewer.setLabelProvider(new DatasetTableLabelProvider(treeViewer) {
			// Colours required event names blue in the name column; group rows have a null
			// eventData and keep the default colour.
			public Color getForeground(Object element, int columnIndex) {
				if(columnIndex == 0 && element instanceof DataRecord){
					EventItem eventItem = (EventItem)((DataRecord)element).getValue("eventData");
					if(eventItem != null && eventItem.isRequired()){
						return getDisplay().getSystemColor(SWT.COLOR_BLUE);
					}
				}
				return null;
			}
		});

		dataSet = buildEventDataSet();
		treeViewer.setDataset(dataSet);
		
		treeViewer.getTree().setLinesVisible(true);
		treeViewer.getTree().setHeaderVisible(true);
		
		//tip
    	treeViewer.getTree().addMouseMoveListener( new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				// getItem returns null when the pointer is below the last row, and nothing is
				// shown then.
				TreeItem ti = treeViewer.getTree().getItem(new Point(e.x, e.y));
				if(ti == null)return;
				DataRecord col = (DataRecord)ti.getData();
				String eventName = col.getString("eventName");
				String desc = col.getString("desc");
        		ViewerCell vc =  treeViewer.getCell(new Point(e.x, e.y));
        		String tip = eventName;
        		if(!eventName.equals(desc))
        			tip += "\n"+desc;
        		if(tip == null) tip="";
        		if(vc==null)return;
        		vc.getControl().setToolTipText(tip);
			}
		});
    	
    	
    	// Reads tree column 1, so it runs only after the dataset has been attached to the viewer.
    	initTreeColumns(treeViewer.getTree());
    	
		// The handlers expect the event source to be a Text whose parent is the EventValueEdit, so
		// they can recover the cell's EventItem through its "eventItem" data.
		mouseDoubleClickAdapter = new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent evt) {
				EventValueEdit editor = (EventValueEdit)((Text)evt.getSource()).getParent();
				editEventMethod(editor);
			}
		};

		keyPressAdapter = new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				EventValueEdit editor = (EventValueEdit)((Text)evt.getSource()).getParent();
				if (evt.keyCode == SWT.CR) {
					commitEventValue(editor);
				}
			}
		};

		focusLostAdapter = new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				EventValueEdit editor = (EventValueEdit)((Text)evt.getSource()).getParent();
				commitEventValue(editor);
			}
		};
	}

	private DataSet buildEventDataSet() {
		DataSet dataSet = new DataSet();
		dataSet.setDisplayStyle(1);
		DataColumn col0 = dataSet.addColumn("eventName", "事件名称", "string");
		col0.setTreeColumn(true);
		col0.setLength(160);
		col0.setSort(true);
		DataColumn col1 = dataSet.addColumn("eventValue", "事件值", "string");
		col1.setLength(300);
		DataColumn col2 = dataSet.addColumn("desc", "事件描述", "string");
		col2.setVisible(false);
		DataColumn col3 = dataSet.addColumn("eventData", "事件对象", "string");
		col3.setVisible(false);
		
		return dataSet;
	}

	/**
	 * Only the last element in the list is shown; an empty list leaves the current view and
	 * currentElement unchanged.
	 */
	public void setXuiElements(List<XuiElement> lineElements) {
		if (lineElements.size() == 0) {
			return;
		}
		this.currentElement = lineElements.get(lineElements.size() - 1);
		XuiElement element = lineElements.get(lineElements.size() - 1);

		dataSet.removeAll();
		List<EventItem> eventItemList = element.getEventItemList();
		// Items with a non-empty group name share a single parent record, created the first time
		// that name appears; for example A(g1), B(no group), C(g1) give the rows g1{A, C} and B,
		// in that order.
		Map<String,DataRecord> groupMap = new HashMap<String,DataRecord>();
		DataRecord groupRec = null;
		for (EventItem item : eventItemList) {
			groupRec = null;
			String groupName = item.getGroupName();
			if(groupName != null && !groupName.equals("")){
				groupRec = groupMap.get(groupName);
				if(groupRec == null){
					groupRec = dataSet.addRecord(new Object[]{groupName, "", "", null});
					groupMap.put(groupName,groupRec);
				}
			}
			if(groupRec != null){
				// The DataRecord constructor attaches the child to groupRec instead of adding it
				// at the top level of the dataset.
				new DataRecord(new Object[]{item.getDisplayName(), item.getValue(), item.getText(), item}, groupRec);
			}else{
				dataSet.addRecord(new Object[]{item.getDisplayName(), item.getValue(), item.getText(), item});
			}
		}
		treeViewer.setInput(dataSet.getData());
		refreshEditors();
	}

	/**
	 * Tears down the old editors before building new ones: it detaches the listeners, clears the
	 * EventItem's back-reference to its cell editor, and disposes the control.
	 */
	private void refreshEditors() {
		Tree tree = treeViewer.getTree();
		TreeItem[] items = tree.getItems();
		for (TreeEditor editor : treeEditors) {
            EventValueEdit ee = (EventValueEdit)editor.getEditor();  
            if(ee != null){
            	this.removeEditorListeners(ee);
            	((EventItem)ee.getData("eventItem")).setCellEditor(null);
    			editor.getEditor().dispose();
            }
            if(editor.getItem() != null){
            	editor.getItem().dispose();
            }
			editor.setEditor(null, null, 1);
			editor.dispose();
		}
		treeEditors.clear();

		try {
			// Cells are editable when the model does not extend a parent, or when the element has
			// its own xid.
			boolean  isEdit = (!currentElement.getXuiDataModel().isExtend()||!CommonUtil.isEmpty(currentElement.getProperyValue("xid")))?true:false;
			// The method list is parsed once and shared by all new editors as their funcList.
			List<String> methodList = getJsMethodNames();
			
			for (TreeItem treeItem : items) {
				TreeItem[] treeItems = treeItem.getItems();
				// A row with children is a group row, so editors go on its children in column 1. A
				// group record is created only together with its first child, so a top-level row
				// with no children is always an event record whose eventData is non-null.
				if(treeItems.length > 0){
					for(TreeItem subItem : treeItems){
						Object data = subItem.getData();
						if(data instanceof DataRecord){
							EventItem eventItem = (EventItem)((DataRecord)data).getValue("eventData");
							TreeEditor editor = new TreeEditor(tree);
							EventValueEdit eventValueEdit = new EventValueEdit(tree, 0, this);
							eventValueEdit.setEnabled(isEdit);
							eventValueEdit.funcList = methodList;
							eventItem.setCellEditor(eventValueEdit);
							eventValueEdit.setData("eventItem", eventItem);
							eventValueEdit.setText(eventItem.getValue());
							editor.grabHorizontal = true;  
							editor.setEditor(eventValueEdit, subItem, 1);
							treeEditors.add(editor);
							addEditorListeners(eventValueEdit);
						}
					}
				}else{
					EventItem eventItem = (EventItem)((DataRecord)treeItem.getData()).getValue("eventData");
					TreeEditor editor = new TreeEditor(tree);
					EventValueEdit eventValueEdit = new EventValueEdit(tree, 0, this);
					eventValueEdit.funcList = methodList;
					eventItem.setCellEditor(eventValueEdit);
					eventValueEdit.setData("eventItem", eventItem);
					eventValueEdit.setText(eventItem.getValue());
					editor.grabHorizontal = true;  
					editor.setEditor(eventValueEdit, treeItem, 1);
					treeEditors.add(editor);
					addEditorListeners(eventValueEdit);
				}
			}

		} catch (Exception e) {
			// A failure is logged and not rethrown, and refreshEventCellEditor below still runs
			// with whatever editors were built.
			LogUtil.error("xui设计器：初始化事件编辑器出错。", e);
		}
		currentElement.refreshEventCellEditor();
	}

	private void addEditorListeners(EventValueEdit eventValueEdit) {
		eventValueEdit.addMouseListener(mouseDoubleClickAdapter);
		eventValueEdit.addKeyListener(keyPressAdapter);
		eventValueEdit.addFocusListener(focusLostAdapter);

	}

	private void removeEditorListeners(EventValueEdit eventValueEdit) {
		eventValueEdit.removeMouseListener(mouseDoubleClickAdapter);
		eventValueEdit.removeKeyListener(keyPressAdapter);
		eventValueEdit.removeFocusListener(focusLostAdapter);
	}

	private List<String> getJsMethodNames() {
		String jsSource = this.getJsSource();

		// Parses the current JS editor text together with the parent JS files of the model; the
		// resulting list fills the editors' funcList.
		return new JsModelClass(jsSource, currentElement.getXuiDataModel().getParentJsFilePathList()).getMethodList(true);
	}

	private String getJsSource() {
		return this.parentEditorPart.getJsEditor().getDocumentProvider().getDocument(this.parentEditorPart.getJsEditor().getEditorInput()).get();
	}

	private void setJsSource(String jsSource) {
		// Replaces the whole JS document text, which is how a method added by JsModelClass reaches
		// the editor.
		this.parentEditorPart.getJsEditor().getDocumentProvider().getDocument(this.parentEditorPart.getJsEditor().getEditorInput()).set(jsSource);
	}

	public XuiElement getCurrentElement() {
		return currentElement;
	}

	/**
	 * Writes the item's value onto its owner element through the current element's data model. The
	 * html type gets "(event)" appended, so "save" is stored as "save(event)"; callback and every
	 * other type store the bare value.
	 */
	public void createEventXmlSource(EventItem eventItem) {
		XuiElement element = (XuiElement) eventItem.getOwerElement();
		String name = eventItem.getName();
		String type = eventItem.getType();

		XuiDataModel dataModel = this.currentElement.getXuiDataModel();
		if ("callback".equals(type)) {// 属性事件
			dataModel.setPropertyValue(element, name, eventItem.getValue());
		} else if ("html".equals(type)) {
			dataModel.setPropertyValue(element, name, eventItem.getValue() + "(event)");
		} else { // 元数据事件
			dataModel.setPropertyValue(element, name, eventItem.getValue());
		}
	}

	/**
	 * 编辑事件方法，定位到该方法的位置，没有则增加方法。
	 * 
	 * @param editor
	 */
	private void editEventMethod(EventValueEdit editor) {
		EventItem item = (EventItem) editor.getData("eventItem");
		String eventMethodName = editor.getText();
		// A dotted name cannot be located in a single JS class, so only an information dialog is
		// shown.
		if(eventMethodName != null && (eventMethodName.indexOf(".") != -1)){
			MessageDialog.openInformation(this.getShell(), "提示", "无法定位到方法：" + eventMethodName);
			return;
		}
		
		String current = this.getJsFileName();
		XuiDataModel dataModel = currentElement.getXuiDataModel();
		
		
		String jsSource = this.getJsSource();
		JsModelClass js = new JsModelClass(jsSource, dataModel.getParentJsFilePathList());
		
		// In an extending model, the method may come from a parent file. When the token's file
		// differs from the current one, that file is opened in the workspace, and the path is cut
		// from "/"+StudioPlugin2.UI+"/" onward so it resolves from the workspace root.
		if(dataModel.isExtend()){
			Token token = js.getTokenByMethodName(eventMethodName);//方法来自父类
			if(!CommonUtil.isEmpty(eventMethodName)&&token!=null){
				String filePath = token.getFilePath();
				if(!current.equals(filePath)&&(!CommonUtil.isEmpty(filePath))){//打开父类js代码
					IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(filePath.substring(filePath.indexOf("/"+StudioPlugin2.UI+"/")));
					IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				    IWorkbenchPage page = workbenchWindow.getActivePage();
				    try {
						AbstractTextEditor textEditor = (AbstractTextEditor)IDE.openEditor(page, (IFile)resource,true);
						String source = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput()).get(); 
						// Searches for "."+name and adds 1 to skip the dot; if ".save" is found at
						// 120, the selection covers "save" from 121.
						int pos = source.indexOf("."+eventMethodName)+1;
						textEditor.selectAndReveal(pos, eventMethodName.length());
						return;
					} catch (PartInitException e) {
						LogUtil.error("xui设计器：选择出错。", e);
						MessageDialog.openInformation(this.getShell(), "提示", "无法定位到方法：" + current);
					}
				}else{
					// Searches from the token's own index, so an earlier text match of the same
					// name is skipped.
					int pos = jsSource.indexOf(eventMethodName,token.getIdx());
					parentEditorPart.selectAndReveal(pos, eventMethodName.length());
				}
				
			}
			
			// An inherited element without its own xid stops here, so no method is generated or
			// added for it.
			if(CommonUtil.isEmpty(currentElement.getProperyValue("xid")))return;
		}
		parentEditorPart.setActivePage(2);
		
		if(CommonUtil.isEmpty(eventMethodName)){
			eventMethodName = this.genaEventMethodName(item);
		}
		// getPos returns -1 when the method is missing; addMethod then inserts it and returns its
		// position, and the rebuilt source is written back before the selection is made.
		int pos = js.getPos(eventMethodName);
		if (pos == -1) {
			pos = js.addMethod(eventMethodName);
			setJsSource(js.getJsSource());
		}
		editor.setText(eventMethodName);
		item.setValue(eventMethodName);
		// The value is written to the editor text, the EventItem and the model attribute, so all
		// three stay in step.
		dataModel.setPropertyValue(currentElement, item.getName(), eventMethodName, true);
		parentEditorPart.selectAndReveal(pos, eventMethodName.length());
	}

	/**
	 * 提交编辑结果
	 * 
	 * @param editor
	 */
	private void commitEventValue(EventValueEdit editor) {
		String eventMethodName = editor.getText(); // 要应用到元数据的值。
		EventItem item = (EventItem) editor.getData("eventItem");
		String value = item.getValue();

		// An unchanged value returns early, which avoids model writes when focus simply leaves the
		// cell after Enter has already committed.
		if(eventMethodName.equals(value)){//未改变，无需更新
			return;
		}
		
		String eventName = item.getName();
		String eventType = item.getType();
		XuiElement element = (XuiElement) item.getOwerElement();

		XuiDataModel dataModel = this.currentElement.getXuiDataModel();
		// For callback events, an empty value removes the attribute and a non-empty one sets it.
		// Afterwards the first item with the same name in the owner's event list is set to the new
		// value.
		if ("callback".equalsIgnoreCase(eventType)) {// 属性事件
			if (CommonUtil.isEmpty(eventMethodName)) {
				dataModel.deleteAttribute(element, eventName);
				item.setValue("");
			} else {
				element.setPropertyValue(eventName, eventMethodName);
				item.setValue(eventMethodName);
			}
			// 设置TreeViewer中的数据
			List<EventItem> EventItems = element.getEventItemList();
			for (EventItem i : EventItems) {
				if (i.getName().equals(eventName)) {
					i.setValue(eventMethodName);
					break;
				}
			}
		} else if ("event".equalsIgnoreCase(eventType)) {// 元数据事件
			// For event types, looks for a child action element whose xml-events "event" attribute
			// equals the event name. If it exists, an empty value deletes the element, and
			// otherwise its script child is rewritten as "name(event)". If it does not exist,
			// createEventXmlSource builds the source.
			XuiElement tmpEle = element.getChildByAttr("action", "http://www.w3.org/2001/xml-events", "event", eventName);
			if (tmpEle != null) { // 有source
				if (CommonUtil.isEmpty(eventMethodName)) {
					dataModel.deleteElement(tmpEle);
				} else {
					XuiElement scriptEle = tmpEle.getChildByTagName("script");
					scriptEle.setText(eventMethodName + "(event)");
				}
				// 设置TreeViewer中的数据
				List<EventItem> EventItems = element.getEventItemList();
				for (EventItem i : EventItems) {
					if (i.getName().equals(eventName)) {
						i.setValue(eventMethodName);
						break;
					}
				}
			} else { // 没有source
				item.setValue(eventMethodName);
				createEventXmlSource(item);
			}

		} else if ("html".equalsIgnoreCase(eventType)) {
			if (CommonUtil.isEmpty(eventMethodName)) {
				dataModel.deleteAttribute(element, eventName);
				item.setValue("");
			} else {
				// "(event)" is appended only when no parenthesis is present: "save" becomes
				// "save(event)", while "save(e, 1)" is kept as typed. The item itself keeps the
				// bare text.
				String v = eventMethodName.indexOf("(") == -1 ? eventMethodName + "(event)" : eventMethodName;
				element.setPropertyValue(eventName, v);
				item.setValue(eventMethodName);
			}
		}
	}

	/**
	 * Builds "<id><EventPart>". For a column element, the id is its parent's id, "_" and its
	 * bind-ref, so grid "g1" with bind-ref "fName" gives "g1_fName". Any other element uses its
	 * own id, or an id generated by the data model when the id is blank.
	 */
	public String genaEventMethodName(EventItem item) {
		StringBuilder methodName = new StringBuilder();

		XuiElement element = (XuiElement) item.getOwerElement();
		String id = "";
		if("column".equals(element.getTagName())){
			id = element.getParentElement().getId() + "_" + element.getProperyValue("bind-ref");
		}else{
			id = element.getId();
		}
		
		if (id == null || id.trim().equals("")) {
			id = currentElement.getXuiDataModel().genaId(element.getName());
		}
		// Makes the id usable as an identifier: "btn-1" becomes "btn_1", and parentheses are
		// dropped.
		id = id.replace("-", "_").replace("(", "").replace(")", "");

		String eventName = item.getDisplayName();
		// Strips an "on" or "bind-" prefix from the display name, so "onClick" leaves "Click",
		// which ModelUtil.xmlNameToJavaName converts and appends to the id.
		if (eventName.startsWith("on")) {
			methodName.append(eventName.substring("on".length()));
		} else if (eventName.startsWith("bind-")) {
			methodName.append(eventName.substring("bind-".length()));
		} else {
			methodName.append(eventName);
		}
		return id + ModelUtil.xmlNameToJavaName(methodName.toString(), false);
	}

	private String getJsFileName() {
		
		// The name is compared with a token's file path in editEventMethod to decide whether a
		// method lives in another file, so ".js" is removed and backslashes become forward
		// slashes.
		return this.parentEditorPart.getJsEditor().getEditorInput().getName()
				.replace(".js", "").replace("\\", "/");
	}


	public XuiTreePanel getXuiTreePanel() {
		return treePanel;
	}

	public void setXuiTreePanel(XuiTreePanel treePanel) {
		this.treePanel = treePanel;

	}


	private void initTreeColumns(final Tree table){
		TreeColumn  column1 = table.getColumn(1);
		// The user cannot drag column 1; its width is set only by the column 0 listener below.
		column1.setResizable(false);
		
		table.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e){
				// Cancelling and clearing earlier jobs before scheduling this one 200 ms later
				// means a burst of resize events ends in a single ResizeColumnJob.
				Job job = new ResizeColumnJob(table,"tree-resize");
				
				for(Job ex : resizeJobs){
					ex.cancel();
				}
				resizeJobs.clear();
				
				resizeJobs.add(job);
				job.schedule(200);
			}
		});
		
		//第二列，随着第一列的变化而变化，
		//第一列的宽度总量保持不变，即第二行的宽度随滚动条变化
		table.getColumn(0).addListener(SWT.Resize,  new Listener(){

			// Column 1 takes the tree width minus column 0 and a scrollbar allowance. The
			// allowance is 4 with no vertical bar, and otherwise 22 plus the font height minus 12
			// (25 for a font height of 15). For example, a 500-wide tree with column 0 at 160 and
			// no bar gives 336; any result under 50 is raised to 50.
			public void handleEvent(Event event) {
				int tl = table.getSize().x;
				int c0l = table.getColumn(0).getWidth();
				int scroll = 4;
				if(table.getVerticalBar().isVisible()){
					
					GC gc = new GC(table);
					scroll = 22
							+gc.getFontMetrics().getHeight()-12;
					gc.dispose();
				}
				int c1l = tl - c0l - scroll;
				if(c1l<50){
					c1l=50;
				}
				table.getColumn(1).setWidth(c1l);
			}});
		
	}

	@Override
	public void dispose(){
		this.treeViewer.dispose();
		
		this.parentEditorPart=null;
		if(dataSet != null){
			dataSet = null;
		}

		this.treeEditors.clear();
		this.treePanel=null;
		this.currentElement=null;
		mouseDoubleClickAdapter=null;

		keyPressAdapter=null;

		focusLostAdapter=null;
		
		// Pending resize jobs are cancelled before the tree goes away, so none runs against a
		// disposed control.
		for(Job ex : resizeJobs){
			ex.cancel();
		}
		resizeJobs.clear();
		
		super.dispose();
	}
}
