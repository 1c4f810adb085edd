/*
 * Keeps a model element tree and a W3C DOM document in step with each other. setXmlDocument builds
 * model elements from the DOM and stores each element's source DOM node on it under
 * OWNER_ELEMENT_KEY. The after-change callbacks later use that link to write property changes,
 * added children and removed children back into the DOM, and they raise the dirty flag. Dirty
 * updates can be suspended and resumed around bulk work. Property lookup, config and the undo
 * manager return null in this class, and setPropertyValue by name does nothing.
 */
package com.callavel.studio.ui.editors;

import com.callavel.design.model.MDocument;
import com.callavel.design.model.ModelParser;
import com.callavel.design.model.element.FieldMapping;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.TaskRelation;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.util.XPathUtil;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class BizDocDataModel extends MDocument
		implements IDataModel {
	/**
	 * User-data key under which each model element keeps its DOM element; the document itself
	 * keeps the DOM root under it.
	 */
	public static final String OWNER_ELEMENT_KEY = "ownerElement";
	boolean dirty = false;
	/**
	 * While true, setDirty ignores every call, so dirty keeps its value until resumeDirtyChanged.
	 */
	boolean suspended = false;
	
	public BizDocDataModel(boolean dtdGrammar) {
		super(dtdGrammar);
	}

	
	public void suspendDirtyChanged(){
		suspended = true;
	}
	
	public void resumeDirtyChanged(){
		suspended = false;
	}
	
	public String getPropertyValue(IDesignerElement target, String key){
		return null;
	}
	
	public void setPropertyValue(IDesignerElement target, String key, String value){
	}
	
	public void setPropertyValue(IDesignerElement target, PropertyItem key, String value){
		this.setPropertyValue(target, key.getName(), value);
	}
	
	public IDesignerConfig getConfig(){
		return null;
	}
	
	public IUndoManager getUndoManager(){
		return null;
	}
	
	/**
	 * Top-level children whose names ModelParser.newMElement does not recognize are dropped here,
	 * unlike deeper levels, where they are kept as extensions. dirty is reset directly rather than
	 * through setDirty, so the reset works even while suspended.
	 */
	public void setXmlDocument(Document document){
		this.clear();
		this.setOwnerMDocument(null);
		this.dirty = false;
		Element root = document.getDocumentElement();
		for (Element node : XPathUtil.selectElementNodes(root, "*")){
			String name = ModelParser.transName(node.getNodeName(), false);
			IMElement mEle = ModelParser.newMElement(name);
			if (mEle != null) {
				mEle.setUserData(OWNER_ELEMENT_KEY, node);
				parseAttributes(mEle, node);
				// The child is added before its subtree is parsed and before its owner document is
				// set.
				this.addChild(name, mEle);
				parseW3cElement(mEle, node);
				mEle.setOwnerMDocument(this);
			}
		}
		// The root is stored last, which is what getXmlDocument reads back.
		this.setOwnerMDocument(this);
		this.setUserData(OWNER_ELEMENT_KEY, root);
	}

	/**
	 * 最近一次setXmlDocument给的文档(源码页改过后即是新文档)
	 */
	public Document getXmlDocument() {
		Element root = (Element) getUserData(OWNER_ELEMENT_KEY);
		return root == null ? null : root.getOwnerDocument();
	}
	
	public boolean isDirty(){
		return this.dirty;
	}
	
	public void setDirty(boolean modified){
		if(this.suspended)
			return;
		this.dirty = modified;
	}
	
	public boolean beforePropertyChanged(IMElement element, String prop, Object newValue){
		return true;
	}
	
	/**
	 * Scalar values are written to an attribute or to the element text on the linked DOM node;
	 * null becomes "", which removes the attribute. A model element value is appended as a new DOM
	 * child at the end. Values of any other type are ignored.
	 */
	public void afterPropertyChanged(IMElement element, String prop, Object newValue){
		if(newValue == null || newValue instanceof String || newValue instanceof Integer || newValue instanceof Boolean){
			updateDomAttribute((Element)element.getUserData(OWNER_ELEMENT_KEY), prop, newValue == null ? "" : newValue.toString());
		} else if(newValue instanceof IMElement){
			toW3cElement((Element)element.getUserData(OWNER_ELEMENT_KEY), (IMElement)newValue, -1);
		}
	}

	public boolean beforeAddChild(IMElement owner, String propName, IMElement addChild){
		return true;
	}
	
	/**
	 * Skipped when the owner has no DOM link. index counts element children only (see
	 * findInsertionPoint).
	 */
	public void afterAddChild(IMElement owner, String propName, IMElement addChild, int index){
		Element ownerElement = (Element)owner.getUserData(OWNER_ELEMENT_KEY);
		if(ownerElement != null){
			this.setDirty(true);
			toW3cElement(ownerElement, addChild, index);
		}
	}
	
	public boolean beforeRemoveChild(IMElement owner, String propName, IMElement mEle){
		return true;
	}
	
	/**
	 * Both the owner and the removed child need DOM links; otherwise the DOM and the dirty flag
	 * are left unchanged.
	 */
	public void afterRemoveChild(IMElement owner, String propName, IMElement removeChild, int index){
		Element ownerElement = (Element)owner.getUserData(OWNER_ELEMENT_KEY);
		Element removeEle = (Element)removeChild.getUserData(OWNER_ELEMENT_KEY);
		if(ownerElement != null && removeEle != null){
			this.setDirty(true);
			ownerElement.removeChild(removeEle);
		}
	}


	/**
	 * Turns camelCase into lowercase hyphenated form, e.g. "TaskRelation" gives "task-relation".
	 * Every capital gets its own hyphen, so "XMLNode" gives "x-m-l-node". An empty name throws at
	 * charAt(0).
	 */
	public String transName(String name) {
		StringBuffer result = new StringBuffer();
		result.append((name.charAt(0) + "").toLowerCase());
		int len = name.length();
		for (int i = 1; i < len; i++) {
			char ch = name.charAt(i);
			if (ch >= 'A' && ch <= 'Z') {
				result.append(("-" + ch).toLowerCase());
			} else {
				result.append(ch);
			}
		}
		return result.toString();
	}

	/**
	 * Creates the DOM node for mEle and, by reflection over its declared fields, for everything
	 * under it. With index -1 the node is appended, followed by a newline text node. Otherwise the
	 * newline is inserted before the node, and both go ahead of the index-th element child. An
	 * exception is only printed, so the DOM may be left partly built.
	 */
	public void toW3cElement(Element ownerElement, IMElement mEle, int index) {
		if (mEle == null)
			return;
		try {
			String nodeName = transName(mEle.getClass().getSimpleName());
			Set propertySet = new HashSet();
			// Both types are written as "item"; parseTaskRelations and parseTables read such
			// children back as TaskRelation and FieldMapping.
			if (mEle.getClass().getSimpleName().equalsIgnoreCase("fieldMapping")) {
				nodeName = "item";
			} else if (mEle.getClass().getSimpleName().equalsIgnoreCase("taskRelation")) {
				nodeName = "item";
			}
			Element w3cElement = ownerElement.getOwnerDocument().createElement(nodeName);
			if (index != -1) {
				Node current = findInsertionPoint(ownerElement, index);
				Text text = ownerElement.getOwnerDocument().createTextNode("\n");
				ownerElement.insertBefore(text, current);
				ownerElement.insertBefore(w3cElement, current);
			} else {
				ownerElement.appendChild(w3cElement);
				Text text = ownerElement.getOwnerDocument().createTextNode("\n");
				ownerElement.appendChild(text);
			}
			// The link is set before the fields are walked, so nested children attach under the
			// new node.
			mEle.setUserData(OWNER_ELEMENT_KEY, w3cElement);
			for (Field field : mEle.getClass().getDeclaredFields()) {
				if (!propertySet.contains(field.getName())) {
					field.setAccessible(true);
					String type = field.getType().getName();
					if (type.equals("java.lang.String") || type.equals("boolean") || type.equals("java.lang.Boolean")
							|| type.equals("int") || type.equals("java.lang.Integer")) {
						// Only scalar fields that getPropModifyState reports as modified are
						// written, so untouched defaults stay out of the DOM.
						if(mEle.getPropModifyState(field.getName())){
							Object v = field.get(mEle);
							updateDomAttribute(w3cElement, field.getName(), v != null ? v.toString() : "");
						}
					} else if (type.equals("java.util.List")) {
						for (Object child : (List) field.get(mEle)) {
							toW3cElement(w3cElement, (IMElement) child, -1);
						}
					} else {
						// Any other field type is cast to IMElement; a value of another type
						// throws, the catch below takes it, and the remaining fields are skipped.
						toW3cElement(w3cElement, (IMElement) field.get(mEle), -1);
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the zero-based index-th element child, skipping text and other nodes. For children
	 * [text, A, text, B] and index 1 it returns B. It returns null when there are too few, and
	 * insertBefore with null appends.
	 */
	private Node findInsertionPoint(Element ownerElement, int index) {
		int count = 0;
		for (Node n = ownerElement.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && count++ == index)
				return n;
		}
		return null;
	}

	/**
	 * The name is hyphenated first, and "text" sets the element text instead. An empty or null
	 * value removes the attribute and marks dirty even when none was present. An existing
	 * attribute with an equal value leaves dirty unchanged.
	 */
	public void updateDomAttribute(Element ele, String name, String value) {
		if (ele != null) {
			String key = transName(name);
			if (key.equals("text")) {
				W3cDocumentHelper.setElementText(ele, value);
				this.setDirty(true);
				return;
			} else {
				if (value == null || value.equals("")) {
					ele.removeAttribute(key);
					this.setDirty(true);
					return;
				} else {
					Attr attr = ele.getAttributeNode(key);
					if (attr != null) {
						if (!value.equals(attr.getValue())) {
							ele.setAttribute(key, value);
							this.setDirty(true);
						}
					} else if (value != null && !value.equals("")) {
						attr = ele.getOwnerDocument().createAttribute(key);
						attr.setValue(value);
						ele.setAttributeNode(attr);
						ele.setAttribute(key, value);
						this.setDirty(true);
					}
				}
			}
		}
	}

	/**
	 * Children in a namespace other than the model namespace are skipped; children with no
	 * namespace are processed. Names that are not recognized are kept on the parent as serialized
	 * XML extensions. Recognized children get their attributes, are added under their camelCase
	 * child name, and then recurse unless handleSpecialElement has already consumed their
	 * children.
	 */
	public void parseW3cElement(IMElement menu, Element ele) {
		for (Element e : XPathUtil.selectElementNodes(ele, "*")) {
			String ns = e.getNamespaceURI();
			if (ns != null && !"http://www.callavel.com/model".equals(ns)) {
				// other namespaces are ignored, they are extension elements
				continue;
			}
			String name = ModelParser.transName(e.getNodeName(), false);
			IMElement mEle = ModelParser.newMElement(name);
			if (mEle != null) {
				mEle.setUserData(OWNER_ELEMENT_KEY, e);
				parseAttributes(mEle, e);
				String childName = ModelParser.transName(e.getNodeName(), true);
				ModelParser.addChildMElement(menu, e.getNamespaceURI(), childName, mEle);
				// call the appropriate parser for this type of element
				if (!handleSpecialElement(mEle, e))
					parseW3cElement(mEle, e);
			} else {
				// unrecognized elements are kept as extensions
				menu.addExt(e.getNamespaceURI(), e.getNodeName(), W3cDocumentHelper.asXML(e), true);
			}
		}
	}
	/**
	 * Parses one element and its subtree under parent and returns it. If the name is unknown, it
	 * returns null and adds nothing.
	 */
	public IMElement parseW3cElementToMElement(Element ele,IMElement parent) {
		String name = ModelParser.transName(ele.getNodeName(), false);
		IMElement mEle = ModelParser.newMElement(name);
		if (mEle != null) {
			mEle.setUserData(OWNER_ELEMENT_KEY, ele);
			parseAttributes(mEle, ele);
			parent.addChild(name, mEle);
			parseW3cElement(mEle, ele);
			mEle.setOwnerMDocument(parent.getOwnerMDocument());
		}
		return mEle;
	}

	
	/**
	 * Returns true when the element's children have already been parsed here, so the generic
	 * recursion must not run again.
	 */
	private boolean handleSpecialElement(IMElement mEle, Element ele) {
		String name = ele.getNodeName();
		if (name.equals("task-relation-value")) {
			parseTaskRelations(mEle, ele);
		} else if (name.equals("table")) {
			parseTables(mEle, ele);
		} else
			return false;

		return true;
	}

	/**
	 * Empty attributes are skipped and leave model defaults in place. The local name is preferred,
	 * with the qualified name as a fallback for DOMs that are not namespace-aware. Non-blank text
	 * is stored as the "text" property without trimming.
	 */
	private void parseAttributes(IMElement menu, Element ele) {
		for (Attr attr : W3cDocumentHelper.getAttributes(ele)) {
			String value = attr.getValue();
			if (value == null || value.equals(""))
				continue;
			String key = attr.getLocalName();
			if (key == null) {
				key = attr.getName();
			}
			key = ModelParser.transName(key, true);
			ModelParser.setProperty(menu, attr.getNamespaceURI(), key, value);
		}
		String text = W3cDocumentHelper.getText(ele);
		if (text != null && !text.trim().equals(""))
			ModelParser.setProperty(menu, "", "text", text);
	}

	/**
	 * Every element child becomes a TaskRelation, whatever its name.
	 */
	private void parseTaskRelations(IMElement mEle, Element ele) {
		for (Element e : XPathUtil.selectElementNodes(ele, "*")) {
			TaskRelation taskRelation = new TaskRelation();
			taskRelation.setUserData(OWNER_ELEMENT_KEY, e);
			parseAttributes(taskRelation, e);
			ModelParser.addChildMElement(mEle, e.getNamespaceURI(), "taskRelation", taskRelation);
		}
	}

	/**
	 * key, index and discriminator become their own model types, added under their element name.
	 * If newMElement does not know them, they are dropped. Every other child becomes a
	 * FieldMapping.
	 */
	private void parseTables(IMElement mEle, Element ele) {
		for (Element e : XPathUtil.selectElementNodes(ele, "*")) {
			String name = ModelParser.transName(e.getNodeName(), false);
			if (e.getNodeName().equals("key")
					|| e.getNodeName().equals("index")
					|| e.getNodeName().equals("discriminator")) {
				IMElement mEle2 = ModelParser.newMElement(name);
				if (mEle2 != null) {
					mEle2.setUserData(OWNER_ELEMENT_KEY, e);
					parseAttributes(mEle2, e);
					ModelParser.addChildMElement(mEle, e.getNamespaceURI(),
							e.getNodeName(), mEle2);
				}
			} else {
				FieldMapping fieldMapping = new FieldMapping();
				fieldMapping.setUserData(OWNER_ELEMENT_KEY, e);
				parseAttributes(fieldMapping, e);
				ModelParser.addChildMElement(mEle, e.getNamespaceURI(),
						"fieldMapping", fieldMapping);
			}
		}
	}


}
