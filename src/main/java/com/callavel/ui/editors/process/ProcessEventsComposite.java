/*
 * Shows the events of the selected process designer element in a two-column tree and keeps their
 * handler code in step with what the user enters. setXuiElement fills a data set from the
 * element's event items, with one parent row per group name, and rebuildEditors then places an
 * inline text field in the value column of each event row. Leaving a field with a changed value,
 * or double-clicking it, updates three things together: a listener child on the element's model, a
 * procedure entry in the procedure XML editor, and a method in the Java event editor.
 * setXuiElement and setParentEditorPart must both run before any such edit, because these paths
 * read currentElement and both editors through editorPart.
 */
package com.callavel.ui.editors.process;

import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.ConditionActivity;
import com.callavel.design.model.element.IfElseActivity;
import com.callavel.design.model.element.Listener;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.XmlEditor;
import com.callavel.studio.ui.editors.xui.EventItem;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;
import com.callavel.studio.ui.exjface.DatasetTableLabelProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.FileEditorInput;

public class ProcessEventsComposite extends Composite{
	private ProcessMutiPageEditorPart editorPart;
	private ProcessDesignerComposite designerComposite;
	
	/**
	 * Its data set supplies the rows, and its tree hosts the inline text editors.
	 */
	DataSetTreeViewer treeViewer = null;
	DataSet dataSet = null;
	/**
	 * Editors created by rebuildEditors and owned by this composite; each one and its Text control
	 * are disposed on the next rebuild.
	 */
	List<TreeEditor> treeEditors = new ArrayList<TreeEditor>();
	/**
	 * Last element passed to setXuiElement; its data model supplies the Java file path and the
	 * process model used by every handler update.
	 */
	IDesignerElement currentElement;
	/**
	 * Set while a double-click is being handled so that focusLost, which can fire in the middle of
	 * it, skips its own handler update.
	 */
	boolean handlingDoubleClick = false;
	
	/**
	 * At most one pending resize job is kept here; a newer tree resize cancels it before
	 * scheduling its own.
	 */
	List<Job> resizeJobs = new ArrayList<Job>();
	private void configureTree(final Tree tree){
		tree.getColumn(1).setResizable(false);
		tree.addListener(SWT.Resize, new org.eclipse.swt.widgets.Listener(){
			public void handleEvent(Event event) {
				// cancel pending resize jobs and schedule a new one
				Job job = new TreeResizeJob(tree,"tree-resize");
				// Cancelling earlier jobs makes a burst of resize events end in one TreeResizeJob,
				// run 200 ms after the last event.
				for(Iterator itor = resizeJobs.iterator();itor.hasNext();){
					((Job)itor.next()).cancel();
				}
				resizeJobs.clear();
				resizeJobs.add(job);
				job.schedule(200);
			}
		});
		tree.getColumn(0).addListener(SWT.Resize, new org.eclipse.swt.widgets.Listener(){
			public void handleEvent(Event event) {
				Point p = tree.getSize();
				int nameWidth = tree.getColumn(0).getWidth();
				int offsetSize;
				if (tree.getVerticalBar().isVisible()){
					GC gc = new GC(tree);
					// With the vertical bar shown, the offset is 10 plus the font height, e.g. 25
					// for a 15-pixel font.
					offsetSize = 18+4+gc.getFontMetrics().getHeight()-12;
					gc.dispose();
				}else{
					offsetSize = 4;
				}
            	// Column 1 fills the rest of the tree width, e.g. 500 − 160 − 25 = 315, and never
            	// drops below 50 pixels.
            	int valueWidth = p.x - nameWidth - offsetSize;
            	if (valueWidth<50){
            		valueWidth = 50;
            	}
            	tree.getColumn(1).setWidth(valueWidth);
            }
		});
	}
	public ProcessEventsComposite(Composite parent,int style){
		super(parent,style);
		this.setLayout(new FillLayout());
		treeViewer = new DataSetTreeViewer(this,SWT.BORDER);
		treeViewer.setDefineExpandLevel(2);
		treeViewer.setLabelProvider(new DatasetTableLabelProvider(treeViewer){
			// Column 0 turns blue for rows whose stored EventItem is required; group rows hold a
			// null item and keep the default color.
			public Color getForeground(Object element,int columnIndex){
				if (columnIndex == 0){
					if (element instanceof DataRecord){
						DataRecord record = (DataRecord)element;
						EventItem item = (EventItem)record.getValue("eventData");
						if (item!=null && item.isRequired()){
							return getDisplay().getSystemColor(SWT.COLOR_BLUE);
						}
					}
				}
				return null;
			}
		});
		dataSet = createEventDataSet();
		treeViewer.setDataset(dataSet);
		
		treeViewer.getTree().setLinesVisible(true);
		treeViewer.getTree().setHeaderVisible(true);
		
		configureTree(treeViewer.getTree());
	}
	private DataSet createEventDataSet(){
		DataSet ds = new DataSet();
		ds.setDisplayStyle(1);
		// eventName is the tree column, so group rows and their child events nest under it.
		DataColumn c = ds.addColumn("eventName", "事件名称", "string");
		c.setTreeColumn(true);
		c.setLength(160);
		c.setSort(true);
		ds.addColumn("eventValue", "事件值", "string").setLength(300);
		ds.addColumn("desc", "事件描述", "string").setVisible(false);
		// Hidden column holding the EventItem object itself, which the label provider and
		// rebuildEditors read back from each record.
		ds.addColumn("eventData", "事件对象", "string").setVisible(false);
		return ds;
	}
	public IDesignerElement getCurrentElement(){
		return currentElement;
	}
	public void setXuiElement(List<IDesignerElement> elements){
		// An empty list leaves the previous element and its rows in place.
		if (elements.size()==0) return;
		// Only the last selected element is shown.
		currentElement = elements.get(elements.size()-1);
		dataSet.removeAll();
		List<EventItem> eventItems = currentElement.getEventItemList();
		Map<String,DataRecord> groups = new HashMap<String,DataRecord>();
		for(Iterator<EventItem> itor = eventItems.iterator();itor.hasNext();){
			EventItem item = itor.next();
			String group = item.getGroupName();
			DataRecord record = null;
			// Items with a non-empty group name go under one parent record per group, created the
			// first time that group appears; the parent has empty value and description and a null
			// event item.
			if (group != null && !group.equals("")){
				record = groups.get(group);
				if (record==null){
					record = dataSet.addRecord(new Object[]{group,"","",null});
					groups.put(group, record);
				}
			}
			if (record!=null){
				// The constructor attaches the child to the group record, so it is not added to
				// the data set's top level.
				new DataRecord(new Object[]{item.getName(),item.getValue(),item.getText(),item},record);
			}else{
				dataSet.addRecord(new Object[]{item.getName(),item.getValue(),item.getText(),item});
			}
		}
		treeViewer.setInput(dataSet.getData());
		// Editors must be rebuilt after setInput, because they attach to the tree items that
		// setInput creates.
		rebuildEditors();
	}
	private void rebuildEditors(){
		Tree tree = treeViewer.getTree();
		
		TreeItem[] items = tree.getItems();
		for(Iterator<TreeEditor> itor = treeEditors.iterator();itor.hasNext();){
			TreeEditor editor = itor.next();
			// The old Text controls are disposed explicitly, since disposing a TreeEditor alone
			// leaves its control in the tree.
			if (editor.getEditor()!=null) editor.getEditor().dispose();
			editor.setEditor(null, null, 1);
			editor.dispose();
		}
		treeEditors.clear();
		try{
			for(int i=0;i<items.length;i++){
				TreeItem[] childItems = items[i].getItems();
				// A top-level row with children is a group: only its children get editors, and the
				// group row itself stays read-only.
				if (childItems.length>0){
					for(int j=0;j<childItems.length;j++){
						Object d = childItems[j].getData();
						if (d instanceof DataRecord){
							EventItem item = (EventItem)((DataRecord)d).getValue("eventData");
							TreeEditor editor = new TreeEditor(tree);
							Text text = new Text(tree,SWT.NONE);
							text.setData("eventItem", item);
							text.setText(item.getValue()==null?"":item.getValue());
							editor.grabHorizontal=true;
							editor.setEditor(text, childItems[j],1);
							treeEditors.add(editor);
							addTextListeners(text);
						}
					}
				}else{
					// A row without children is treated as an ungrouped event, so its data must be
					// a DataRecord holding an EventItem.
					EventItem item = (EventItem)((DataRecord)items[i].getData()).getValue("eventData");
					TreeEditor editor = new TreeEditor(tree);
					Text text = new Text(tree,SWT.NONE);
					text.setData("eventItem", item);
					text.setText(item.getValue()==null?"":item.getValue());
					editor.grabHorizontal=true;
					editor.setEditor(text, items[i],1);
					treeEditors.add(editor);
					addTextListeners(text);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void addTextListeners(final Text text){
		text.addMouseListener(new MouseAdapter(){
			public void mouseDoubleClick(MouseEvent e) {
				handlingDoubleClick = true;
				// Hyphens become underscores so the class and method names are valid Java
				// identifiers.
				String javaClassName = getJavaClassName().replaceAll("-", "_");
				String methodName = "";
				EventItem item = (EventItem)text.getData("eventItem");
				String value = item.getValue();
				// With no stored value, the typed text is used; if that is empty too, a name is
				// derived, e.g. owner "Order" with event "onLoad" gives "orderLoad".
				if ((value==null) || ("".equals(value))){
					String inputMethodName = ((Text)e.getSource()).getText().trim();
					if ("".equals(inputMethodName)){
						methodName = getJavaMethodName(item);
						methodName = CommonUtils.firstToLowerCase(methodName);
					}else
						methodName = inputMethodName;
					
				}else{
					methodName = value.replaceAll("-", "_");
				}
				// Only the Text is updated here; the item's own value changes on a later focus
				// loss, which then runs changeEventHandler from the old value.
				text.setText(methodName);
				try{
					ProcessDataModel model = (ProcessDataModel)currentElement.getDataModel();
					// Failures here are printed, and the flag below is still cleared.
					addEventHandler(model,item,javaClassName,methodName);
				}catch(Exception exp){
					exp.printStackTrace();
				}
				handlingDoubleClick = false;
			}
		});
		text.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				if (handlingDoubleClick) return;
				Text text = (Text)e.getSource();
				EventItem item = (EventItem)text.getData("eventItem");
				String oldValue = item.getValue();
				if (oldValue==null) oldValue = "";
				String newValue = text.getText();
				// Nothing happens unless the text differs from the stored value, with null treated
				// as empty.
				if (newValue.equals(oldValue)) return;
				
				String javaClassName = getJavaClassName();
				// The item is updated before the model calls, so it holds the new name even if a
				// handler update fails.
				item.setValue(newValue);
				
				// Clearing the field removes the listener, the procedure and the Java method named
				// by the old value.
				if ("".equals(newValue)){
					ProcessDataModel model = (ProcessDataModel)currentElement.getDataModel();
					removeEventHandler(model,item,javaClassName,oldValue);
				}else{
					ProcessDataModel model = (ProcessDataModel)currentElement.getDataModel();
					if (!oldValue.equals(newValue)){
						changeEventHandler(model,item,javaClassName,oldValue,newValue);
					}
				}
			}
		});
	}
	private void changeEventHandler(ProcessDataModel model,EventItem eventItem,String javaClassName,String oldMethodName,String newMethodName){
		if (model != null){
			// Only events owned by a ProcessElement have a model element to carry listeners; for
			// any other owner nothing changes.
			IDesignerElement owner = eventItem.getOwerElement();
			if (owner instanceof ProcessElement){
				if ("".equals(newMethodName.trim())){
					removeEventHandler(model,eventItem,javaClassName,oldMethodName);
				}else{
					String procedureName = newMethodName+"Procedure";
					BaseMElement mElement = (BaseMElement)(((ProcessElement)owner).getMElement());
					String[] propNames = new String[]{"event","action"};
					String[] propEqualStrings = new String[]{eventItem.getType(),eventItem.getText()};
					// A listener is matched by both its event type and its action text.
					BaseMElement subElement = (BaseMElement)mElement.findChildByProperty(propNames, propEqualStrings);
					if (subElement != null){
						// An existing listener keeps its handler procedure, which is renamed in
						// place rather than replaced.
						procedureName = (String)subElement.getProperty("handler");
					}else{
						Listener listener = new Listener();
						listener.setEvent(eventItem.getType());
						listener.setAction(eventItem.getText());
						listener.setHandler(procedureName);
						mElement.addChild(listener);
					}
					// The procedure's code attribute is updated, then the Java method is renamed;
					// when the old name is empty the method is added instead.
					updateProcedure(model,procedureName,oldMethodName,newMethodName,true);
					updateJavaMethod(model,javaClassName,oldMethodName,newMethodName);
				}
			}
		}
	}
	private void removeEventHandler(ProcessDataModel model,EventItem eventItem,String javaClassName,String methodName){
		if (model != null){
			IDesignerElement owner = eventItem.getOwerElement();
			if (owner instanceof ProcessElement){
				BaseMElement mElement = (BaseMElement)(((ProcessElement)owner).getMElement());
				String[] propNames = new String[]{"event","action"};
				String[] propEqualStrings = new String[]{eventItem.getType(),eventItem.getText()};
				BaseMElement subElement = (BaseMElement)mElement.findChildByProperty(propNames, propEqualStrings);
				if (subElement != null){
					String procedureName = (String)subElement.getProperty("handler");
					// The listener is detached through its own parent, not necessarily mElement.
					subElement.getParentMElement().removeChild(subElement);
					updateProcedure(model,procedureName,methodName,"",false);
				}
				// The Java method is deleted even when no matching listener was found.
				updateJavaMethod(model,javaClassName,methodName, "");
			}
		}
	}
	private void addEventHandler(ProcessDataModel model,EventItem eventItem,String javaClassName,String methodName){
		if (model != null){
			IDesignerElement owner = eventItem.getOwerElement();
			if (owner instanceof ProcessElement){
				BaseMElement mElement = (BaseMElement)(((ProcessElement)owner).getMElement());
				String[] propNames = new String[]{"event","action"};
				String[] propEqualStrings = new String[]{eventItem.getType(),eventItem.getText()};
				BaseMElement subElement = (BaseMElement)mElement.findChildByProperty(propNames, propEqualStrings);
				// The procedure name is always the method name plus "Procedure", e.g.
				// "orderLoadProcedure", whether or not a listener already exists.
				String procedureName = methodName+"Procedure";
				if (subElement==null){
					Listener listener = new Listener();
					listener.setEvent(eventItem.getType());
					listener.setAction(eventItem.getText());
					listener.setHandler(procedureName);
					mElement.addChild(listener);
				}
				updateProcedure(model,procedureName,"",methodName,true);
				boolean changed = updateJavaMethod(model,javaClassName,"",methodName);
				// Shows the Java page at the new method; changed tells it whether the source was
				// modified.
				editorPart.javaPageActive(methodName,changed);
			}
		}
	}
	private boolean updateJavaMethod(ProcessDataModel model,String javaClassName,String oldMethodName,String newMethodName){
		boolean changed = false;
		if (model != null){
			JavaEditor editor = editorPart.getEventEditor();
			// Edits work on the Java editor's current document text, not on the file on disk.
			String buffer = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
			StringBuffer sb = new StringBuffer(buffer);
			
			String javaFileUri = model.getJavaFile();
			String fname = javaFileUri.substring(javaFileUri.lastIndexOf("/")+1);
			// The class name is the file name minus its last five characters, e.g.
			// "/p/OrderProc.java" gives "OrderProc".
			String className = fname.substring(0,fname.length()-5);
			JavaClass jClass = new JavaClass(sb,javaFileUri,className);
			// An empty new name deletes the old method, a non-empty old name renames it, and
			// otherwise a method is added only if none has that name yet.
			if ("".equals(newMethodName)){//delete java method
				if (jClass.findMethodByName(oldMethodName)){
					jClass.deleteMethod(oldMethodName);
					changed = true;
				}
			}else{
				if (!"".equals(oldMethodName)){
					if (jClass.findMethodByName(oldMethodName)){
						jClass.modifyMethod(oldMethodName, newMethodName);
						changed = true;
					}
				}else{
					if (!jClass.findMethodByName(newMethodName)){
						jClass.addMethod(newMethodName);
						changed = true;
					}
				}
			}
			if (changed){
				File jFile = new File(javaFileUri);
				// If the Java file does not exist yet, an empty file is created, the workspace is
				// refreshed so the resource is found, and the editor is rebound to it before the
				// new source is written.
				if (!jFile.exists()){
					try{
						File dir = new File(jFile.getParent());
						// mkdir creates only the last directory level; deeper missing parents are
						// not created.
						if (!dir.exists())
							dir.mkdir();
						jFile.createNewFile();
						IFile f = StudioPlugin2.getWorkspace().getRoot().getFileForLocation(new Path(javaFileUri));
						try {
							f.refreshLocal(IResource.DEPTH_ZERO, null);
						}catch(CoreException e){
							e.printStackTrace();
						}
						editor.setInput(new FileEditorInput(f));
					}catch(IOException e) {
						e.printStackTrace();
					}
				}
				// The whole generated class replaces the editor document; saving it is left to the
				// editor.
				editor.getDocumentProvider().getDocument(editor.getEditorInput()).set(jClass.toString());
			}
		}
		return changed;
	}
	private void updateProcedure(ProcessDataModel model,String procedureName,String oldMethodName,String methodName,boolean create){
		if (editorPart != null){
			XmlEditor editor = editorPart.getProcedureEditor();
			String xml = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
			// An empty procedure document is seeded with an empty model root only when creating; a
			// delete on an empty document does nothing.
			if ("".equals(xml)){
				if (!create) return;
				xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<model xmlns=\"http://www.callavel.com/model\">\r\n</model>";
			}
			Document document = null;
			try {
				document = DocumentHelper.parseText(xml);
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			// If the XML does not parse, the error is printed and the document is left unchanged.
			if (document != null){
				Element element = document.getRootElement();
				// An empty procedure name leaves the document untouched.
				if (!"".equals(procedureName)){
					// find the child procedure element by name without building an XPath from it
					Element subElement = null;
					// Only direct children of the root named "procedure" are searched, and the
					// first one whose name attribute matches is used.
					for (Object child : element.elements()){
						Element childElement = (Element)child;
						if ("procedure".equals(childElement.getName()) && procedureName.equals(childElement.attributeValue("name"))){
							subElement = childElement;
							break;
						}
					}
					// An empty method name deletes the procedure; otherwise it is created if
					// missing and its attributes are set.
					if ("".equals(methodName)){ //delete procedure
						if (subElement != null){
							Element parentElement = subElement.getParent();
							parentElement.remove(subElement);
						}
					}else{
						if (subElement == null)
							subElement = element.addElement(new QName("procedure",CommonUtils.NS_BIZ));
						subElement.addAttribute(new QName("name"), procedureName);
						// The code attribute joins the Java class name and method, e.g.
						// "OrderProc.orderLoad".
						subElement.addAttribute(new QName("code"), getJavaClassName()+"."+methodName);
					}
					editor.getDocumentProvider().getDocument(editor.getEditorInput()).set(document.asXML());
				}
			}
		}
	}
	public String getJavaClassName(){
		// Needs currentElement to be set; the name is derived the same way as in updateJavaMethod.
		ProcessDataModel model = (ProcessDataModel)currentElement.getDataModel();
		String javaFileUri = model.getJavaFile();
		String fname = javaFileUri.substring(javaFileUri.lastIndexOf("/")+1);
		String className = fname.substring(0,fname.length()-5);
		return className;
	}
	/**
	 * Builds the owner's name with its first letter lowercased, followed by the event name with a
	 * leading "on" removed; an owner other than a ProcessElement gives an empty string.
	 */
	public String getJavaMethodName(EventItem eventItem){
		StringBuilder sb = new StringBuilder();
		IDesignerElement owner = eventItem.getOwerElement();
		if (owner instanceof ProcessElement){
			BaseMElement mElement = (BaseMElement)(((ProcessElement)owner).getMElement());
			if (mElement instanceof com.callavel.design.model.element.Process){
				sb.append(CommonUtils.firstToLowerCase(((com.callavel.design.model.element.Process)mElement).getName()));
			}else if (mElement instanceof BusinessActivity){
				sb.append(CommonUtils.firstToLowerCase(((BusinessActivity)mElement).getName()));
			}else if ((Object)mElement instanceof ConditionActivity){
				sb.append(CommonUtils.firstToLowerCase(((ConditionActivity)(Object)mElement).getName()));
			}else if ((Object)mElement instanceof IfElseActivity){
				sb.append(CommonUtils.firstToLowerCase(((IfElseActivity)(Object)mElement).getName()));
			}
			String name = eventItem.getName();
			if (name.startsWith("on")){
				sb.append(name.substring("on".length()));
			}else{
				sb.append(name);
			}
		}
		return sb.toString();
	}
	/**
	 * Must be set before any handler edit, since the update paths reach both editors through it.
	 */
	public void setParentEditorPart(ProcessMutiPageEditorPart editor){
		editorPart = editor;
	}
	public ProcessDesignerComposite getDesignerComposite() {
		return designerComposite;
	}
	public void setDesignerComposite(ProcessDesignerComposite designerComposite) {
		this.designerComposite = designerComposite;
	}
}
