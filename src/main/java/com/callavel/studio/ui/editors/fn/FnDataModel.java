/*
 * Keeps the XML document of a function model together with the Fn element being edited, and edits
 * that Fn's children: parameters, labels, permission entries and private, protected and public
 * entries. The constructor that takes a path loads the file straight away, resolving it through
 * ModelParser when the model sits in the extension space. If the file cannot be read or parsed, it
 * falls back to an empty document that holds only a model root. The label and child methods return
 * early when setCurrentFn has not supplied a Fn, and set the dirty flag after a change. The editor
 * then reads that flag through isDirty.
 */
package com.callavel.studio.ui.editors.fn;

import com.callavel.design.model.ModelParser;
import com.callavel.design.model.ModelUtil;
import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.Fn;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Label;
import com.callavel.design.model.element.Parameter;
import com.callavel.design.model.element.Permission;
import com.callavel.design.model.element.Private;
import com.callavel.design.model.element.Protected;
import com.callavel.design.model.element.Public;
import com.callavel.studio.ui.editors.BizDocDataModel;
import com.callavel.studio.ui.editors.DataModelChangedEvent;
import com.callavel.studio.ui.editors.EditorDataModelChangedListener;
import com.callavel.studio.util.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FnDataModel extends BizDocDataModel {
	/**
	 * This is the Fn element that every add, update and delete method works on; it stays null
	 * until setCurrentFn is called.
	 */
	private Fn currentFn;
	
	/**
	 * fireEvent calls these listeners in the order they were added, and a listener added twice is
	 * called twice.
	 */
	List<EditorDataModelChangedListener> listeners = new ArrayList<EditorDataModelChangedListener>();

	public FnDataModel(boolean inExtSpace) {
		super(inExtSpace);
	}

	public FnDataModel(String filePath, boolean inExtSpace) {
		super(inExtSpace);
		// The file name has to be set before loadDocument runs, because loadDocument reads it
		// through getFileName.
		setFileName(filePath);
		setXmlDocument(loadDocument());
	}

	/**
	 * Appends a new Parameter with the given name and type to the current Fn and returns it so the
	 * caller can keep editing it; a current Fn must already be set.
	 */
	public Parameter addFnChild(String name, String type) {
		Parameter parameter = new Parameter();
		parameter.setName(name);
		parameter.setType(type);
		getCurrentFn().addChild(parameter);
		return parameter;
	}

	public void moveElement(IMElement element, IMElement target) {
		// Each model element reaches its DOM node through the user data stored under
		// "ownerElement".
		Element domElement = (Element) element.getUserData("ownerElement");
		Node parentNode = domElement.getParentNode();
		// The node is removed first and then put back. For children A, B, C, moving A before C
		// gives B, A, C, and moving A with a null target gives B, C, A.
		parentNode.removeChild(domElement);
		if (target != null) {
			Element nextDomElement = (Element) target.getUserData("ownerElement");
			parentNode.insertBefore(domElement, nextDomElement);
		} else {
			parentNode.appendChild(domElement);
		}
		setDirty(true);
	}

	public void addEditorDataModelChangedListener(EditorDataModelChangedListener l) {
		listeners.add(l);
	}
	
	public void fireEvent(DataModelChangedEvent event){
		Iterator<EditorDataModelChangedListener> it = listeners.iterator();
		while(it.hasNext()){
			EditorDataModelChangedListener l = it.next();
			l.dataModelChanged(event);
		}
	}
	
	public void addCurrentActionLabel(Label label) {
		if(this.getCurrentFn() == null){
			return;
		}
		this.getCurrentFn().addChild(label);
		this.setDirty(true);
	}
	
	/**
	 * Any key missing from childParameters becomes a null property. A childType matching no branch
	 * adds nothing, but the model is still marked dirty.
	 */
	public void addCurrentActionChild(String childType, Map<String,String> childParameters){
		if(this.getCurrentFn() == null){
			return;
		}
		if (childType.equals("permission")) {
			String pName = (String)childParameters.get("name");
			Permission permission = new Permission();
			permission.setName(pName);
			this.getCurrentFn().addChild(permission);
		}else if(childType.equals("private")){
			String pName = (String)childParameters.get("name");
			String pType = (String)childParameters.get("type");
			String pDefalut = (String)childParameters.get("value");
			Private defalut = new Private();
			defalut.setName(pName);
			defalut.setType(pType);
			defalut.setValue(pDefalut);
			this.getCurrentFn().addChild(defalut);
		}else if(childType.equals("protected")){
			String pName = (String)childParameters.get("name");
			String pType = (String)childParameters.get("type");
			String pDefalut = (String)childParameters.get("value");
			Protected defalut = new Protected();
			defalut.setName(pName);
			defalut.setType(pType);
			defalut.setValue(pDefalut);
			// Only the protected entry also gets an empty default value expression.
			defalut.setDefaultValueExpr("");
			this.getCurrentFn().addChild(defalut);
		}else if(childType.equals("public")){
			String pName = (String)childParameters.get("name");
			String pType = (String)childParameters.get("type");
			String pDefalut = (String)childParameters.get("value");
			Public defalut = new Public();
			defalut.setName(pName);
			defalut.setType(pType);
			defalut.setValue(pDefalut);
			this.getCurrentFn().addChild(defalut);
		}
		this.setDirty(true);
	}

	public Fn getCurrentFn() {
		return currentFn;
	}

	public void setCurrentFn(Fn currentFn) {
		this.currentFn = currentFn;
	}

	private Document loadDocument() {
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		Document document = null;
		dbf = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities from the model file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			db = dbf.newDocumentBuilder();
			String realPath = null;
			String filePath = this.getFileName();
			// In the extension space, the path is cut down to a relative path, mapped to its org
			// file name, and then resolved against the base path to reach the file that is
			// actually read.
			if(extSpace){
				String relativePath = ModelUtil.getRelativePath(filePath);
				relativePath = ModelParser.getOrgFileName(relativePath);
				String basePath = ModelUtil.getBasePath(filePath);
				realPath = ModelParser.getRealPathByOrgPath(basePath, relativePath, false, extSpace);
			}else{
				realPath = filePath;
			}
			document = db.parse(new FileInputStream(realPath));
			return document;
		} catch (Exception e) {
			LogUtil.debug("Fn设计器：" + e.getMessage());
			document = db.newDocument();
			Element element = document.createElement("model");
			element.setAttribute("xmlns", "http://www.modeler.example/model");
			document.appendChild(element);
			return document;
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Action findActionByName(String name){
		List<Action> actions = (List) this.getActionList();
		if(actions != null){
			for(Action a : actions){
				if(a.getName().equals(name)){
					return a;
				}
			}
		}
		return null;
	}
	
	/**
	 * The index is compared with the label's "index" user data using equals, so it has to match a
	 * stored String. Only the first matching label is changed, and the model is marked dirty only
	 * for a property whose value actually differs. For example, the same language with new text
	 * sets only "text".
	 */
	public void updateCurrentActionLabel(String index,String lang,String text) {
		if(this.getCurrentFn() == null){
			return;
		}
		List<Label> labels = this.getCurrentFn().getLabelList();
		if(labels != null){
			for(Label l : labels){
				if(l.getUserData("index") != null && l.getUserData("index").equals(index)){
					if(l.getLang() == null || !l.getLang().equals(lang)){
						l.setProperty("language", lang);
						this.setDirty(true);
					}
					if(l.getText() == null || !l.getText().equals(text)){
						l.setProperty("text", text);
						this.setDirty(true);
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Removes the first label whose "index" user data equals the given index, then returns at once
	 * instead of going on through the list after the removal.
	 */
	public void deleteCurrentActionLabel(String index) {
		if(this.getCurrentFn() == null){
			return;
		}
		List<Label> labels = this.getCurrentFn().getLabelList();
		if(labels != null){
			for(Label l : labels){
				if(l.getUserData("index") != null && l.getUserData("index").equals(index)){
					this.getCurrentFn().removeChild(l);
					this.setDirty(true);
					return;
				}
			}
		}
	}
}
