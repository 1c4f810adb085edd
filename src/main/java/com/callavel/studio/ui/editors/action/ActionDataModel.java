/*
 * Holds the editable model of an action definition file and applies the editor's edits to it. A
 * model is either created empty or loaded from a file; loading parses the XML here and falls back
 * to an empty model root when parsing fails. Several edit methods work on the action chosen with
 * setCurrentAction, and most of them return without change when none is set. Each change they make
 * marks the model dirty so the editor can save it. Some methods edit element objects, while
 * updateRangeType and moveElement edit the DOM node kept in an element's ownerElement user data.
 */
package com.callavel.studio.ui.editors.action;

import com.callavel.design.model.ModelParser;
import com.callavel.design.model.ModelUtil;
import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Label;
import com.callavel.design.model.element.Permission;
import com.callavel.design.model.element.Private;
import com.callavel.design.model.element.Protected;
import com.callavel.design.model.element.Public;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.ui.editors.BizDocDataModel;
import com.callavel.studio.ui.editors.DataModelChangedEvent;
import com.callavel.studio.ui.editors.EditorDataModelChangedListener;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.LogUtil;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * @model的数据模型类
 */
public class ActionDataModel extends BizDocDataModel {
	/**
	 * Reported by isNew; the file-loading constructor sets it to false, and otherwise only setNew
	 * changes it.
	 */
	private boolean newFlag = false;
	/**
	 * Target of the label, property and child edits below; null until setCurrentAction is called.
	 */
	private Action currentAction;

	/**
	 * Called by fireEvent in the order they were added; a listener added twice is kept twice and
	 * called twice.
	 */
	List<EditorDataModelChangedListener> listeners = new ArrayList<EditorDataModelChangedListener>();

	public ActionDataModel(boolean _extSpace) {
		super(_extSpace);
	}

	/**
	 * @param filename
	 */
	public ActionDataModel(String filename, boolean _extSpace) {
		super(_extSpace);
		this.setFileName(filename);
		// The file name must be set before loading, because loadXmlDocument reads it through
		// getFileName.
		this.setXmlDocument(loadXmlDocument());
		this.newFlag = false;
	}

	/**
	 * Builds a new action from the given fields, appends it as a child of this model and returns
	 * it, so the caller can make it current or edit it further.
	 */
	public Action addAction(String name, boolean global, boolean flow,
			String dataModel, String procedure) {
		Action action = new Action();
		action.setName(name);
		action.setGlobal(global);
		action.setFlow(flow);
		action.setDataModel(dataModel);
		action.setProcedure(procedure);
		this.addChild(action);
		this.setDirty(true);
		return action;
	}

	/**
	 * Merges labels into the current action by language. A label whose language matches an
	 * existing one only copies its text over; otherwise it is added as a new child. For example,
	 * with an existing label in language A, passing labels for A and B updates A's text and adds
	 * B. A null or empty input list does nothing.
	 */
	public void updateActionLabel(List<Label> labelList) {
		if (getCurrentAction() == null || labelList == null
				|| labelList.size() <= 0)
			return;
		List<Label> labels = getCurrentAction().getLabelList();

		for (Label label : labelList) {
			if (labels == null || labels.size() == 0) {
				this.getCurrentAction().addChild(label);
				this.setDirty(true);
			} else {
				boolean found = false;
				for (int i = 0; i < labels.size(); i++) {
					// Assumes existing labels have a non-null language; every existing label with
					// that language gets the new text, not only the first.
					if (labels.get(i).getLang().equals(label.getLang())) {
						found = true;
						labels.get(i).setText(label.getText());
						this.setDirty(true);
					}
				}
				if (!found) {
					this.getCurrentAction().addChild(label);
					this.setDirty(true);
				}
			}
		}
	}

	/**
	 * Removes the action under the element name "action" and marks the model dirty whether or not
	 * the action was present.
	 */
	public void deleteAction(Action action) {
		this.removeChild("action", action);
		this.setDirty(true);
	}

	/**
	 * Creates a child element by reflection. The XML element name is turned into a class name in
	 * the model element package, and the class is instantiated with its no-argument constructor.
	 * The object is given name, type and value properties and appended to the current action,
	 * which must already be set. Returns null when the class is missing or cannot be instantiated.
	 * This method leaves the dirty flag unchanged.
	 */
	public IMElement addActionChild(String eleName, String name, String type,
			String value) {
		String pkgName = "com.callavel.design.model.element.";
		String className = pkgName
				+ ModelUtil.xmlNameToJavaName(eleName, false);
		try {
			IMElement element = (IMElement) Class.forName(className)
					.newInstance();
			element.setProperty("name", name);
			element.setProperty("type", type);
			element.setProperty("value", value);

			currentAction.addChild(element);
			return element;
		} catch (InstantiationException e) {
			LogUtil.debug("Action设计器：" + e.getMessage());
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			LogUtil.debug("Action设计器：" + e.getMessage());
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			LogUtil.debug("Action设计器：" + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 修改取值范围
	 * 
	 * @param record
	 * @param element
	 * @param rangeType
	 */
	public void updateRangeType(DataRecord record, IMElement element,
			String rangeType) {
		// Changes a parameter's range by swapping its DOM node for a new element named rangeType,
		// copying every attribute across. The element's ownerElement user data is pointed at the
		// new node so that later edits, such as moveElement, reach it. An empty rangeType, or an
		// element with no owner node, does nothing.
		if (CommonUtil.isEmpty(rangeType))
			return;
		Element ele = (Element) element.getUserData("ownerElement");
		if (ele != null) {
			Element newEle = (Element) ele.getOwnerDocument().createElement(
					rangeType);
			// Only the structured-editor element type can be marked as a self-closing tag; a plain
			// DOM element skips this step.
			if (newEle instanceof ElementImpl) {
				((ElementImpl) newEle).setEmptyTag(true);
			}
			List<Attr> attrList = W3cDocumentHelper.getAttributes(ele);

			for (Attr attr : attrList) {
				newEle.setAttribute(attr.getName(), attr.getValue());
			}

			// The old node must have a parent; the new node takes its exact position among the
			// siblings.
			ele.getParentNode().replaceChild(newEle, ele);
			element.setUserData("ownerElement", newEle);
			// 处理公有属性的required属性
			if (rangeType.equals("public")) {
				newEle.setAttribute("required", "true");
				record.setValue("required", "true");
			} else {
				newEle.removeAttribute("required");
				record.setValue("required", "");
			}
			this.setDirty(true);
		}
	}

	/**
	 * Builds a model element of the class named by rangeType with its first letter upper-cased;
	 * for example, "private" gives Private in the model element package. For each field name
	 * declared directly on both the old class and the new class, the value is copied through
	 * getProperty and setProperty. getDeclaredFields lists only a class's own fields, so inherited
	 * fields are not matched. Each attribute whose name is not a declared field of the new class
	 * is removed from attrList in place. Returns null on any failure, including an empty
	 * rangeType, whose charAt(0) throws.
	 */
	public IMElement createMElementByType(IMElement element, String rangeType,
			List<Attr> attrList) {
		try {
			String firstChart = rangeType.charAt(0) + "";
			String fixName = firstChart.toUpperCase()
					+ rangeType.substring(1, rangeType.length());
			String pkgName = "com.callavel.design.model.element.";
			// 创建新实例
			Class<IMElement> newClazz = (Class<IMElement>) Class.forName(pkgName
					+ fixName);
			IMElement newElement = newClazz.newInstance();
			// 将原对象属性复制到新对象中
			Class<? extends IMElement> oldClazz = element.getClass();

			Field[] oldFields = oldClazz.getDeclaredFields();
			Field[] newFields = newClazz.getDeclaredFields();
			for (Field oldField : oldFields) {
				for (Field newField : newFields) {
					if (oldField.getName().equals(newField.getName())) {
						Object val = element.getProperty(oldField.getName());
						newElement.setProperty(newField.getName(), val);
						break;
					}
				}
			}
			// 将原对象中存在由于新对象没有的属性去掉
			for (Iterator<Attr> it = attrList.iterator(); it.hasNext();) {
				Attr attr = (Attr) it.next();
				boolean flag = false;
				for (int i = 0; i < newFields.length; i++) {
					if (newFields[i].getName().equals(attr.getName())) {
						flag = true;
						break;
					}
				}
				if (!flag)
					it.remove();
			}
			return newElement;
		} catch (Exception e) {
			LogUtil.debug("Action设计器：" + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Moves the element's DOM node before refMElement's node, or to the end when refMElement is
	 * null. Both nodes must share the same parent, and mElement must have an attached ownerElement
	 * node. Only the DOM nodes are moved here.
	 */
	public void moveElement(IMElement mElement, IMElement refMElement) {
		Element ele = (Element) mElement.getUserData("ownerElement");
		Node parent = ele.getParentNode();
		// Detaching first lets insertBefore and appendChild place the same node again within its
		// parent.
		parent.removeChild(ele);
		if (refMElement != null) {
			parent.insertBefore(ele,
					(Element) refMElement.getUserData("ownerElement"));
		} else {
			parent.appendChild(ele);
		}
		this.setDirty(true);
	}

	public void addEditorDataModelChangedListener(
			EditorDataModelChangedListener listener) {
		listeners.add(listener);
	}

	public void fireEvent(DataModelChangedEvent event) {
		for (EditorDataModelChangedListener listener : listeners) {
			listener.dataModelChanged(event);
		}
	}

	/**
	 * 更新当前ACTION属性
	 * @param propertyName
	 * @param object
	 */
	public void updateCurrentAction(String propertyName, Object object) {
		// For global and flow, the stored value is a Boolean and object is compared with the
		// strings "true" and "false". If the value already matches, the method returns without
		// marking the model dirty. Any other object is stored as object.equals("true"), so "yes"
		// becomes false. Other properties are stored as given.
		if (getCurrentAction() == null)
			return;
		if(propertyName.equals("global") || propertyName.equals("flow")){
			Boolean orignalValue = (Boolean)getCurrentAction().getProperty(propertyName);
			if(orignalValue && object.equals("true") || !orignalValue && object.equals("false"))
				return;
			else
				getCurrentAction().setProperty(propertyName, object.equals("true"));
		}else{
			getCurrentAction().setProperty(propertyName, object);
		}
		this.setDirty(true);
	}

	/**
	 * Looks up a child of the current action by kind (permission, private, protected or public)
	 * and by name. Returns the first match in list order and skips children with no name. An
	 * unknown kind returns null. The current action must be set.
	 */
	public Object findCurrentActionChildByName(String type, String name) {
		if (type.equals("permission")) {
			List<Permission> children = getCurrentAction().getPermissionList();
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i).getName() != null
						&& children.get(i).getName().equals(name)) {
					return children.get(i);
				}
			}
		} else if (type.equals("private")) {
			List<Private> children = getCurrentAction().getPrivateList();
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i).getName() != null
						&& children.get(i).getName().equals(name)) {
					return children.get(i);
				}
			}
		} else if (type.equals("protected")) {
			List<Protected> children = getCurrentAction().getProtectedList();
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i).getName() != null
						&& children.get(i).getName().equals(name)) {
					return children.get(i);
				}
			}
		} else if (type.equals("public")) {
			List<Public> children = getCurrentAction().getPublicList();
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i).getName() != null
						&& children.get(i).getName().equals(name)) {
					return children.get(i);
				}
			}
		}

		return null;
	}

	public void updateCurrentActionChildPropertyByName(String type,
			String value, String propertyName, String object) {
		// The lookup goes through findCurrentActionChildByName, so value is the child's name; if
		// no child is found, nothing changes.
		BaseMElement child = (BaseMElement) findCurrentActionChildByName(type,
				value);
		if (child == null)
			return;

		child.setProperty(propertyName, object);
		this.setDirty(true);
	}

	public void addCurrentActionLabel(Label label) {
		if (getCurrentAction() == null)
			return;
		getCurrentAction().addChild(label);
		this.setDirty(true);
	}

	/**
	 * Creates a child of the given kind from the map's name, type and value entries. A permission
	 * uses only the name, and a protected child also gets an empty default-value expression. An
	 * unknown kind adds nothing but still marks the model dirty.
	 */
	public void addCurrentActionChild(String type, Map<String, String> values) {
		if (getCurrentAction() == null)
			return;
		if (type.equals("permission")) {
			String name = values.get("name");
			Permission permission = new Permission();
			permission.setName(name);

			getCurrentAction().addChild(permission);
		} else if (type.equals("private")) {
			String name = values.get("name");
			String dataType = values.get("type");
			String value = values.get("value");
			Private privateEle = new Private();
			privateEle.setName(name);
			privateEle.setType(dataType);
			privateEle.setValue(value);
			getCurrentAction().addChild(privateEle);
		} else if (type.equals("protected")) {
			String name = values.get("name");
			String dataType = values.get("type");
			String value = values.get("value");
			Protected protectedEle = new Protected();
			protectedEle.setName(name);
			protectedEle.setType(dataType);
			protectedEle.setValue(value);
			protectedEle.setDefaultValueExpr("");
			getCurrentAction().addChild(protectedEle);
		} else if (type.equals("public")) {
			String name = values.get("name");
			String dataType = values.get("type");
			String value = values.get("value");
			Public publicEle = new Public();
			publicEle.setName(name);
			publicEle.setType(dataType);
			publicEle.setValue(value);
			getCurrentAction().addChild(publicEle);
		}

		this.setDirty(true);
	}

	public void deleteCurrentActionChild(String type, String name) {
		if (getCurrentAction() == null)
			return;
		// Removes only the first child found with this kind and name.
		BaseMElement foundElement = (BaseMElement) findCurrentActionChildByName(
				type, name);
		if (foundElement != null) {
			getCurrentAction().removeChild(foundElement);
			this.setDirty(true);
		}
	}

	public Action getCurrentAction() {
		return currentAction;
	}

	public void setCurrentAction(Action currentAction) {
		this.currentAction = currentAction;
	}

	public boolean isNew() {
		return newFlag;
	}

	public void setNew(boolean _new) {
		this.newFlag = _new;
	}

	/**
	 * Parses the model file with external general and parameter entities turned off; if a feature
	 * is unsupported, the error is only logged and parsing continues. In an extension space, the
	 * file name is first mapped through its relative and original paths to the real path. Any
	 * failure, such as a missing or empty file, yields a new document whose only node is an empty
	 * model root with the model namespace.
	 */
	private Document loadXmlDocument() {
		Document doc = null;
		DocumentBuilder db = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			LogUtil.debug("Action设计器：" + e.getMessage());
		}
		try {
			db = factory.newDocumentBuilder();
			String filepath = getFileName();
			if (extSpace) {
				String relpath = ModelUtil.getRelativePath(filepath);
				String orgPath = ModelParser.getOrgFileName(relpath);
				String base = ModelUtil.getBasePath(filepath);
				filepath = ModelParser.getRealPathByOrgPath(base, orgPath,
						false, extSpace);
			}
			doc = db.parse(new FileInputStream(filepath));
		} catch (Exception e) {
			LogUtil.debug("Action设计器：" + e.getMessage());
			Document newDoc = db.newDocument();
			Element root = newDoc.createElement("model");
			root.setAttribute("xmlns", "http://www.callavel.com/model");
			newDoc.appendChild(root);
			return newDoc;
		}
		return doc;
	}

	/**
	 * Returns the first action whose name equals the given one, or null. The double cast only
	 * changes the list's generic type.
	 */
	public Action findActionByName(String name) {
		if (this.getActionList() != null) {
			for (Action action : (List<Action>) (List) this.getActionList()) {
				if (action.getName().equals(name))
					return action;
			}
		}
		return null;
	}

	/**
	 * Matches the label by its index user data. For the first match, it writes the language and
	 * the text only where they differ, so passing equal values leaves the dirty flag unchanged.
	 */
	public void updateCurrentActionLabel(String index, String lang, String text) {
		if (getCurrentAction() == null)
			return;
		List<Label> labelList = getCurrentAction().getLabelList();
		if (labelList != null) {
			for (Label label : labelList) {
				if (label.getUserData("index") != null
						&& label.getUserData("index").equals(index)) {
					if (label.getLang() == null
							|| !label.getLang().equals(lang)) {
						label.setProperty("language", lang);
						this.setDirty(true);
					}
					if (label.getText() == null
							|| !label.getText().equals(text)) {
						label.setProperty("text", text);
						this.setDirty(true);
					}
					return;
				}
			}
		}
	}

	/**
	 * Removes the first label whose index user data equals index and returns at once, so the loop
	 * never continues over the list after it has changed.
	 */
	public void deleteCurrentActionLabel(String index) {
		if (getCurrentAction() == null)
			return;
		List<Label> labelList = getCurrentAction().getLabelList();
		if (labelList != null) {
			for (Label label : labelList) {
				if (label.getUserData("index") != null
						&& label.getUserData("index").equals(index)) {
					getCurrentAction().removeChild(label);
					this.setDirty(true);
					return;
				}
			}
		}
	}
}
