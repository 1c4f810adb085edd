/*
 * Data model for the process designer: it keeps a process document's element tree in step with the
 * editor's property sheet, event items, undo cache and a script-driven diagram.
 * buildProcessElement goes from model to editor: it wraps a model element with property and event
 * items taken from the XML designer config and fills them from the element's current values.
 * setPropertyValue goes the other way: it validates an edit, writes it to the model, records it
 * for undo, and spreads a rename through rules, input/output units, arcs and the diagram. The
 * add/remove hooks feed the same undo manager, and fireEvent notifies registered listeners unless
 * events are suspended. Many steps read the user data entries "editorPart" and "ownerElement", so
 * those must be set before properties are edited or procedure codes are looked up.
 */
package com.callavel.ui.editors.process;

import com.callavel.design.model.CommonValidator;
import com.callavel.design.model.ModelUtil;
import com.callavel.design.model.element.AdvanceRule;
import com.callavel.design.model.element.AndActivity;
import com.callavel.design.model.element.Arc;
import com.callavel.design.model.element.AutoActivity;
import com.callavel.design.model.element.BackRule;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.ConditionActivity;
import com.callavel.design.model.element.Connection;
import com.callavel.design.model.element.ExecuteRule;
import com.callavel.design.model.element.FalseOutput;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.IfElseActivity;
import com.callavel.design.model.element.Input;
import com.callavel.design.model.element.Label;
import com.callavel.design.model.element.Output;
import com.callavel.design.model.element.Place;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.StaticActivity;
import com.callavel.design.model.element.To;
import com.callavel.design.model.element.TrueOutput;
import com.callavel.design.model.element.XorActivity;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.BizDocDataModel;
import com.callavel.studio.ui.editors.IDesignerConfig;
import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.XmlEditor;
import com.callavel.studio.ui.editors.xui.EventItem;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.util.XPathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.QName;
import org.eclipse.jface.dialogs.MessageDialog;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProcessDataModel extends BizDocDataModel {

	/**
	 * User-data key under which each model element keeps its ProcessElement wrapper;
	 * renameProcessUnits reads it back to sync if-else output property items.
	 */
	public static final String PROCESSELEMENT = "processElement";

	/**
	 * Designer configuration that supplies the per-element XML config and the common property
	 * editors used by applyEditorConfig.
	 */
	ProcessDesignerConfig config;
	/**
	 * Name of the figure currently selected in the designer; setPropertyValue moves it to the new
	 * name when the selected element is renamed.
	 */
	private String selectedFigureName = "";
	private String procedureFile = "";
	private String javaFile = "";

	/**
	 * When true, getProcessList returns the template list, and the "action" property of business
	 * activities is left out of property lists.
	 */
	private boolean template = false;

	/**
	 * Collects add, remove and property-change records; afterAddChild, afterRemoveChild and
	 * setPropertyValue all write into it.
	 */
	ProcessDesignerUndoManager undoManager = new ProcessDesignerUndoManager();

	/**
	 * Listeners called by fireEvent; the list itself is only changed through the add/remove
	 * listener methods.
	 */
	private List<ProcessDataModelChangedListener> changeListeners = new ArrayList<ProcessDataModelChangedListener>();

	/**
	 * While set, fireEvent drops events entirely; they are not queued for later delivery.
	 */
	private boolean eventSuspended = false;

	private boolean staticActivitySelected = false;

	public ProcessDataModel(boolean disableElementCount) {
		super(disableElementCount);
		this.config = new ProcessDesignerConfig();
	}

	/**
	 * Same as the single-argument constructor, but also fixes template mode for the life of the
	 * model.
	 */
	public ProcessDataModel(boolean disableElementCount, boolean template) {
		super(disableElementCount);
		this.config = new ProcessDesignerConfig();
		this.template = template;
	}

	public boolean isTemplate() {
		return template;
	}

	@Override
	public void setXmlDocument(Document doc) {
		super.setXmlDocument(doc);
		fireEvent(new ProcessDataModelChangedEvent(this, null, 3));
	}

	public String toString() {
		// Serializes the DOM element stored under the "ownerElement" user data rather than
		// describing the object.
		Element element = (Element) getUserData("ownerElement");
		return W3cDocumentHelper.asXML(element);
	}

	/**
	 * Finds the element whose "name" property matches through findChildByProperty and detaches it
	 * from its own parent, which need not be mElement itself; returns the removed element, or null
	 * when no match leaves the tree unchanged.
	 */
	public IMElement remove(BaseMElement mElement, String name) {
		IMElement rs = mElement.findChildByProperty("name", name);
		if (rs != null) {
			IMElement parent = rs.getParentMElement();
			parent.removeChild(rs);
		}

		return rs;

	}

	/**
	 * Records a NEW_ACTION undo entry holding parent, child type, child and index after the
	 * superclass has added the child.
	 */
	public void afterAddChild(IMElement parentMElement, String childType,
			IMElement childE, int idx) {
		super.afterAddChild(parentMElement, childType, childE, idx);
		Map params = new HashMap();
		// Child types arrive as list names; stripping the four-character suffix turns e.g.
		// "inputList" into "input" so the undo entry holds the single element type.
		if (childType != null && childType.endsWith("List")) {
			childType = childType.substring(0, childType.length() - 4);
		}
		params.put("parentMElement", parentMElement);
		params.put("childType", childType);
		params.put("childE", childE);
		params.put("idx", idx);
		this.undoManager.addToCache(
				ProcessDesignerUndoManager.NEW_ACTION, params);

	}

	/**
	 * Mirror of afterAddChild: stores the same four parameters under REMOVE_ACTION so the undo
	 * manager can put the child back at its old index.
	 */
	public void afterRemoveChild(IMElement parentMElement, String childType,
			IMElement childE, int idx) {
		super.afterRemoveChild(parentMElement, childType, childE, idx);
		Map params = new HashMap();
		if (childType != null && childType.endsWith("List")) {
			childType = childType.substring(0, childType.length() - 4);
		}
		params.put("parentMElement", parentMElement);
		params.put("childType", childType);
		params.put("childE", childE);
		params.put("idx", idx);
		this.undoManager.addToCache(
				ProcessDesignerUndoManager.REMOVE_ACTION, params);
	}

	/**
	 * 基于imelement构建processElement对象
	 */
	public ProcessElement buildProcessElement(IMElement mElement) {
		// Config lookup uses the element's class simple name converted by transName, so the config
		// must hold an entry under that converted name or the property and event lists come back
		// empty.
		ProcessElement element = (ProcessElement) mElement
				.getUserData(PROCESSELEMENT);

		String name = transName(mElement.getClass().getSimpleName());
		org.dom4j.Element configElement = config.getXuiElementConfigByName(name);

		element = new ProcessElement();

		element.setConfigElement(configElement);
		element.setName(name);
		element.setDataModel(this);
		element.setMElement(mElement);

		// The property list is built before values are copied below, so config defaults and
		// updatePropertyValueFromElement run first and then get overwritten by the element's own
		// String properties.
		element.setPropertyList(buildPropertyItemList(element));
		element.setEventItemList(buildEventItemList(element));
		mElement.setUserData(PROCESSELEMENT, element);

		// Each XML-style property name is mapped to its Java property name with
		// ModelUtil.xmlNameToJavaName; non-String or null values leave the item's earlier value in
		// place.
		for (PropertyItem item : element.getPropertyList()) {
			Object value = mElement.getProperty(ModelUtil.xmlNameToJavaName(
					item.getName(), true));
			if (value != null && value instanceof String) {
				item.setValue(value.toString());
			}
		}

		BaseMElement bElement = (BaseMElement) mElement;

		// An event item is bound when a child has "action" equal to the item text and "event"
		// equal to the item type; its "handler" is resolved to a code through the procedure
		// editor.
		for (EventItem item : element.getEventItemList()) {
			BaseMElement opAction = (BaseMElement) bElement
					.findChildByProperty(
							new String[] { "action", "event" },
							new String[] { item.getText(), item.getType() });
			if (opAction != null) {
				item.setValue(findProcedureCode((String) opAction
						.getProperty("handler")));
			}
		}
		return element;
	}

	public void addProcessDataChangedListener(
			ProcessDataModelChangedListener listener) {
		changeListeners.add(listener);
	}

	public void removeProcessDataChangedListener(
			ProcessDataModelChangedListener listener) {
		changeListeners.remove(listener);
	}

	/**
	 * Dispatches over a copy of the listener list so a listener may add or remove listeners during
	 * the callback without disturbing the loop.
	 */
	public void fireEvent(final ProcessDataModelChangedEvent event) {
		if (this.eventSuspended) {
			return;
		}
		final List<ProcessDataModelChangedListener> tmp = new ArrayList<ProcessDataModelChangedListener>();
		tmp.addAll(changeListeners);
		for (final ProcessDataModelChangedListener listener : tmp) {
			listener.processDataModelChanged(event);
		}
	}

	public void suspendEvent() {
		this.eventSuspended = true;
	}

	public void resumeEvent() {
		this.eventSuspended = false;
	}

	/**
	 * Writes a DOM attribute under the name converted by transName, with a special path for
	 * attributes that must stay present even when blank.
	 */
	@Override
	public void updateDomAttribute(Element ownerElement,
			String attributeName, String value) {
		if (ownerElement != null) {
			String javaName = transName(ownerElement.getLocalName());
			String xmlName = transName(attributeName);
			// A whitespace-only value for a special attribute is written as given instead of going
			// to the superclass, so the attribute stays present.
			if (value != null && "".equals(value.trim())
					&& CommonUtils.isSpecialAttr(javaName, xmlName)) {
				// 特殊属性为空串时仍写入该属性
				Attr attr = ownerElement.getAttributeNode(xmlName);
				// The model is marked dirty only when the stored value actually changes; a missing
				// attribute is created from the owner document and then set.
				if (attr != null) {
					if (!value.equals(attr.getValue())) {
						ownerElement.setAttribute(xmlName, value);
						setDirty(true);
					}
				} else {
					if (value != null) {
						attr = ownerElement.getOwnerDocument()
								.createAttribute(xmlName);
						attr.setValue(value);
						ownerElement.setAttributeNode(attr);
						ownerElement.setAttribute(xmlName, value);
						setDirty(true);
					}
				}
			} else {
				// All other cases, including null values, go to the superclass with the converted
				// attribute name.
				super.updateDomAttribute(ownerElement, xmlName, value);
			}
		}
	}

	/**
	 * Looks up procCode in the procedure editor's current document text, parsed with dom4j, and
	 * returns the part of the procedure's "code" attribute after the first dot; e.g. code
	 * "Orders.approve" gives "approve".
	 */
	private String findProcedureCode(String procCode) {
		ProcessMutiPageEditorPart parent = ((ProcessMutiPageEditorPart) getUserData("editorPart"));
		XmlEditor codeEditor = parent.getProcedureEditor();
		// Without a procedure editor, or with an empty document, no lookup happens and the result
		// is an empty string.
		if (codeEditor == null) {
			return "";
		}
		String procSource = codeEditor.getDocumentProvider().getDocument(codeEditor.getEditorInput()).get();
		if (!"".equals(procSource)) {
			try {
				org.dom4j.Document document = DocumentHelper.parseText(procSource);
				if (document == null) {
					return "";
				}
				// The XPath matches on local-name() so the procedure element is found whatever
				// namespace prefix it carries.
				String powerTest = "//*[local-name()='procedure' and @name='" + procCode
						+ "']";
				org.dom4j.Element element = (org.dom4j.Element) document.selectSingleNode(powerTest);
				if (element == null) {
					return "";
				}
				return element.attributeValue(new QName("code")).split("\\.")[1];
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * 基于配置信息构建属性对象列表
	 */
	@SuppressWarnings({ "unchecked" })
	public List<PropertyItem> buildPropertyItemList(ProcessElement element) {
		// Builds one PropertyItem per "property" element found anywhere under the config's
		// "properties" element, in document order.
		Map<String, org.dom4j.Element> xuiPropertiesMap = new HashMap<String, org.dom4j.Element>();
		List<PropertyItem> list = new ArrayList<PropertyItem>();
		org.dom4j.Element configElement = element.getConfigElement();
		PropertyItem pro = null;
		if (configElement != null) {
			List<org.dom4j.Element> rawChildlist = (List) configElement
					.selectNodes("properties//property");
			if (rawChildlist == null || rawChildlist.size() == 0) {
				rawChildlist = new ArrayList<org.dom4j.Element>();
			}
			// elementCode is the config's "name" attribute and is used only for the template-mode
			// hiding rule below.
			String elementCode = configElement.attributeValue("name");
			for (org.dom4j.Element configChild : rawChildlist) {
				if (this.template && "business-activity".equals(elementCode)) {
					if (configChild.attributeValue("name").equals("action")) {
						// 流程模板中，节点“执行动作”属性需要隐藏
						continue;
					}
				}
				org.dom4j.Element xuiChild = xuiPropertiesMap.get(configChild
						.attributeValue("name"));
				String groupName = "";
				// Properties nested directly in a "group" element take that group's name, which
				// createPropertyItem also uses to prefix the item name.
				if (configChild.getParent().getName().equals("group")) {
					groupName = configChild.getParent().attributeValue("name");
				}
				if (xuiChild != null) {
					configChild = (org.dom4j.Element) configChild.clone();
					for (Attribute attr : (List<Attribute>) (List) xuiChild
							.selectNodes("@*")) {
						if (attr.getValue() != null
								&& !attr.getValue().equals("")) {
							if (configChild.attribute(attr.getName()) == null) {
								configChild.addAttribute(attr.getName(),
										attr.getValue());
							} else {
								configChild.attributeValue(attr.getName(),
										attr.getValue());
							}
						} else {
							if (configChild.attribute(attr.getName()) != null) {
								configChild.remove(configChild.attribute(attr
										.getName()));
							}
						}
					}
				}
				pro = createPropertyItem(groupName, configChild, configElement,
						element);
				pro.setGroupName(groupName);
				pro.setOwerElement(element);
				list.add(pro);
			}
		}
		return list;
	}
	
	/**
	 * Overrides the config-supplied value with state read from the model element: list-style
	 * properties show a fixed prompt text when the matching child list is non-empty,
	 * "display-name" shows the local label text, and if-else outputs show their target unit.
	 */
	private void updatePropertyValueFromElement(PropertyItem pro, ProcessElement element) {
		final String propertyChanged = "单击按钮修改";
		boolean flag = false;
		List<Process> proceList = getProcessList();
		// With no process loaded the value from config is kept unchanged.
		if(proceList.size()<1){
			return;
		}
		Process process = proceList.get(0);
		if(process == null){
			return;	
		}
		BaseMElement prObject = (BaseMElement) element.getMElement();
		if(prObject==null){
			return;
		}
		final String proName = pro.getName();
		// Dispatch is by element class, and each branch only knows the property names listed for
		// that class; any other name leaves flag false and the value untouched.
		if(prObject instanceof Process){
			Process prMem = (Process) prObject; 
			if("action".equals(proName)){
		    	 flag = (prMem.getHasActionList().size() > 0);
		     }else if("static-activity".equals(proName)){
		    	 flag = (prMem.getStaticActivityList().size() > 0);
		     }else if("start-rule".equals(proName)){
		    	 flag = (prMem.getStartRuleList().size() > 0);
		     }else if("notice-rule".equals(proName)){
		    	 flag = (prMem.getNoticeRuleList().size() > 0);
		     }else if("display-name".equals(proName)){
		    	 pro.setValue(prMem.getLocalLabelText());
		     }
		}else if(prObject instanceof BusinessActivity){
			BusinessActivity prMem = (BusinessActivity) prObject; 
			if("action".equals(proName)){
		    	 flag = (prMem.getHasActionList().size() > 0);
		     }else if("execute-rule".equals(proName)){
		    	 flag = (prMem.getExecuteRuleList().size() > 0);
		     }else if("transfer-rule".equals(proName)){
		    	 flag = (prMem.getTransferRuleList().size() > 0);
		     }else if("notice-rule".equals(proName)){
		    	 flag = (prMem.getNoticeRuleList().size() > 0);
		     }else if("advance-rule".equals(proName)){
		    	 flag = (prMem.getAdvanceRuleList().size() > 0);
		     }else if("back-rule".equals(proName)){
		    	 flag = (prMem.getBackRuleList().size() > 0);
		     }else if("display-name".equals(proName)){
		    	 pro.setValue(prMem.getLocalLabelText());
		     }
		}else if(prObject instanceof AutoActivity){
			AutoActivity prMem = (AutoActivity) prObject; 
			if("action".equals(proName)){
		    	 flag = (prMem.getHasActionList().size() > 0);
		     }else if("display-name".equals(proName)){
		    	 pro.setValue(prMem.getLocalLabelText());
		     }
		}else if(prObject instanceof AndActivity){
			AndActivity prMem = (AndActivity) prObject; 
			if("join-rule".equals(proName)){
		    	 flag = (prMem.getJoinRuleList().size() > 0);
		     }else if("fork-rule".equals(proName)){
		    	 flag = (prMem.getForkRuleList().size() > 0);
		     }else if("display-name".equals(proName)){
		    	 pro.setValue(prMem.getLocalLabelText());
		     }
		}else if(prObject instanceof XorActivity){
			XorActivity prMem = (XorActivity) prObject; 
			if("display-name".equals(proName)){
		    	 pro.setValue(prMem.getLocalLabelText());
		     }
		}else if(prObject instanceof IfElseActivity){
			IfElseActivity prMem = (IfElseActivity) prObject; 
			if("true-output".equals(proName)){
		    	 TrueOutput trueOutput = prMem. getTrueOutput();
		    	 if(trueOutput != null){
		    		 pro.setValue(trueOutput.getUnit());
		    	 }
		     }else if("false-output".equals(proName)){
		    	 FalseOutput falseOutput = prMem. getFalseOutput();
		    	 if(falseOutput != null){
		    		 pro.setValue(falseOutput.getUnit());
		    	 }
		     }else if("display-name".equals(proName)){
		    	 pro.setValue(prMem.getLocalLabelText());
		     }
		}else if(prObject instanceof Place || 
				prObject instanceof Input || 
				prObject instanceof Output ||
				prObject instanceof TrueOutput || 
				prObject instanceof FalseOutput ||
				prObject instanceof Arc){
			BaseMElement prMem = (BaseMElement) prObject; 
			if("display-name".equals(proName)){
		    	 pro.setValue(prMem.getLocalLabelText());
		     }
		}else if(prObject instanceof StaticActivity){
			StaticActivity prMem = (StaticActivity) prObject; 
			if("action".equals(proName)){
		    	 flag = (prMem.getHasActionList().size() > 0);
		     }else if("display-name".equals(proName)){
		    	 pro.setValue(prMem.getLocalLabelText());
		     }
		}
		// flag is only set by the list-size checks, so display-name and output values are never
		// replaced by the prompt text.
		if(flag){
			pro.setValue(propertyChanged);
		}
	}

	/**
	 * Builds an item from a config "property" element; e.g. group "basic" and property "name" give
	 * item name "basic|name", and a missing display-name falls back to the property name.
	 */
	private PropertyItem createPropertyItem(String groupName,
			org.dom4j.Element configChild, org.dom4j.Element componentElement, ProcessElement peleme) {
		final String propertyName = configChild.attributeValue("name");
		final String displayName = configChild.attributeValue("display-name");
		PropertyItem pro = new PropertyItem();
		if (groupName != null && !groupName.equals("")) {
			pro.setName(groupName + "|" + propertyName);
		} else {
			pro.setName(propertyName);
		}
		if (displayName != null && !displayName.equals("")) {
			pro.setDisplayName(displayName);
		} else {
			pro.setDisplayName(propertyName);
		}
		pro.setText(configChild.attributeValue("text"));
		pro.setNamespace(configChild.attributeValue("namespace"));
		pro.setNamespaceUri(configChild.attributeValue("namespace-uri"));
		pro.setDefaultValue(configChild.attributeValue("default-value"));
		pro.setValue(configChild.attributeValue("value"));
		// Runs after the config "value" is set so the model's current state takes precedence over
		// the configured value.
		updatePropertyValueFromElement(pro,peleme);
		// Boolean flags are true only for the literal "true", except visible, which is true unless
		// the attribute is exactly "false", so an absent attribute means visible.
		pro.setRequired("true".equals(configChild.attributeValue("required")));
		pro.setIdRef("true".equals(configChild.attributeValue("is-id-ref")));
		pro.setReadonly("true".equals(configChild.attributeValue("readonly")));
		pro.setDataType(configChild.attributeValue("data-type"));
		pro.setVisible(!"false".equals(configChild.attributeValue("visible")));
		pro.setVirtual("true".equals(configChild.attributeValue("is-virtual")));
		pro.setFixedValue(configChild.attributeValue("fixed-value"));
		pro.setPath(configChild.attributeValue("path"));
		pro.setType(configChild.attributeValue("type"));
		pro.setWriteTo(configChild.attributeValue("write-to"));
		pro.setDependOn(configChild.attributeValue("depend-on"));
		pro.setEditorParameter(configChild.attributeValue("editor-parameter"));
		pro.setEditorExtendEata(configChild.attributeValue("editor-extend-data"));
		if (configChild.attributeValue("name").equals("component")) {
			pro.setReadonly(true);
		}

		// editor-ref may name two editors separated by a comma, e.g. "typeList,typeDialog", and
		// each is applied; whichever config has type "list" becomes the list editor and the other
		// the dialog editor.
		String editorRef = configChild.attributeValue("editor-ref");
		if (editorRef != null && !editorRef.equals("")) {
			int idx = editorRef.indexOf(",");
			if (idx != -1) {
				String mainEditor = editorRef.substring(0, idx);
				String dlgEditor = editorRef.substring(idx + 1);
				applyEditorConfig(pro, componentElement, mainEditor);
				applyEditorConfig(pro, componentElement, dlgEditor);
			} else {
				applyEditorConfig(pro, componentElement, editorRef);
			}
		}
		// A property with a list editor is made read-only, so it can only be changed through that
		// editor; width and height are exempt.
		if (!propertyName.equals("width") && !propertyName.equals("height")
				&& pro.getListEditorConfig() != null) {
			pro.setReadonly(true);
		}
		return pro;
	}

	@SuppressWarnings("unchecked")
	public List<EventItem> buildEventItemList(ProcessElement element) {
		List<EventItem> list = new ArrayList<EventItem>();
		org.dom4j.Element configElement = element.getConfigElement();
		if (configElement != null) {
			org.dom4j.Element eventsElement = configElement.element("events");
			if (eventsElement == null) {
				return list;
			}
			List<org.dom4j.Element> eventList = (List) eventsElement.selectNodes(".//event");
			if (eventList == null || eventList.size() == 0) {
				eventList = new ArrayList<org.dom4j.Element>();
			}
			for (org.dom4j.Element e : eventList) {
				String groupName = "";
				if (e.getParent().getName().equals("group")) {
					groupName = e.getParent().attributeValue("name");
				}
				EventItem item = new EventItem();
				item.setOwerElement(element);
				item.setGroupName(groupName);
				item.setName(e.attributeValue("name"));
				item.setText(e.attributeValue("text"));
				item.setValue(e.attributeValue("value"));
				item.setRequired("true".equals(e.attributeValue("required")));
				item.setScript("true".equals(e.attributeValue("is-script")));
				item.setParameters(e.attributeValue("parameters"));
				// An event without a "type" attribute is treated as a "callback";
				// buildProcessElement matches children on this type.
				item.setType((e.attributeValue("type") == null) ? "callback" : e
						.attributeValue("type"));
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * The component's own property-editors entry with this name wins; only when none exists is the
	 * common editor from the designer config used, and an unknown name leaves the item unchanged.
	 */
	private void applyEditorConfig(PropertyItem pro,
			org.dom4j.Element containerElement, String name) {
		org.dom4j.Element element = (org.dom4j.Element) containerElement.selectSingleNode("property-editors/property-editor[@name='"
				+ name + "']");
		if (element == null) {
			element = config.getCommonEditor(name);
		}
		if (element != null) {
			String type = element.attributeValue("type");
			if ("list".equals(type)) {
				pro.setListEditorConfig(element);
			} else {
				pro.setDlgEditorConfig(element);
			}
		}
	}

	/**
	 * Template models read the superclass's template list instead of its process list; callers
	 * only use the first entry.
	 */
	public List<Process> getProcessList() {
		if (!this.template) {
			return super.getProcessList();
		} else {
			return super.getTemplateList();
		}
	}

	public IDesignerConfig getConfig() {
		return config;
	}

	/**
	 * Vetoes setting "name" to the empty string on top of whatever the superclass decides; a
	 * whitespace-only name is not vetoed here.
	 */
	@Override
	public boolean beforePropertyChanged(IMElement element, String name,
			Object value) {
		boolean result = super.beforePropertyChanged(element, name, value);
		if ("name".equals(name) && "".equals(value)) {
			result = false;
		}
		return result;
	}

	/**
	 * Central edit path from the property sheet: checks the change, optionally validates it,
	 * writes it to the model, caches it for undo, then spreads renames and label changes to
	 * related elements and the diagram.
	 */
	public void setPropertyValue(IDesignerElement element,
			final String propertyName, String propertyValue, boolean validate) {
		 if(element==null){
			 return;
		 }
		ProcessElement __element = (ProcessElement) element;
		String oldValue = null;
		// oldValue is null when the element has no such property item or the item has no value
		// yet; then, as for a null or unchanged new value, nothing happens.
		if (__element.getPropertyItem(propertyName) != null) {
			oldValue = __element.getPropertyItem(propertyName).getValue();
		}
		if (propertyValue == null || oldValue == null
				|| propertyValue.equals(oldValue)) {
			return;
		}
		ProcessDataModel bizDoc = (ProcessDataModel) __element
				.getDataModel();
		final BaseMElement mElement = (BaseMElement) __element.getMElement();


		if (validate) {
			// A NullPointerException from validation is ignored and the edit goes ahead; any other
			// exception shows its message, redraws the element and its parent to drop the rejected
			// value, and stops.
			try {
				CommonValidator.validateElementAttribute(bizDoc, mElement,
						ModelUtil.xmlNameToJavaName(propertyName, true),
						propertyValue);
			} catch (NullPointerException e) {

			} catch (Exception e) {
				MessageDialog
						.openInformation(StudioPlugin2.getShell(), "提示",
								e.getMessage());
				ProcessMutiPageEditorPart parent = (ProcessMutiPageEditorPart) getUserData("editorPart");
				parent.getEditorPart().getDesigner()
						.updateEditor(mElement.getParentMElement(), true);
				parent.getEditorPart().getDesigner()
						.updateEditor(mElement, true);
				return;
			}
		}

		// oldDispalyName keeps the raw value with "@br@" markers for the diagram, while the model
		// label gets the text with the markers removed.
		if ("display-name".equals(propertyName)) {
			final String oldDispalyName = propertyValue;
			propertyValue = propertyValue.replace("@br@", "");
			Label label = mElement.getLocalLabel();
			if (label != null) {
				label.setText(propertyValue);
			} else {
				// A new label in the default locale is created only when the
				// displayNameChangedFromDialog flag is absent or false; the flag is cleared after
				// every display-name edit.
				Object falg = this.getUserData("displayNameChangedFromDialog");
				boolean updateDispalyName = (falg == null) ? true : !Boolean
						.valueOf(falg.toString());
				if (updateDispalyName) {
					String language = Locale.getDefault().toString();
					label = new Label();
					label.setLanguage(language);
					label.setText(propertyValue);
					mElement.addChild(label);
				}
			}
			if (!(mElement instanceof Process)) {
				// 如果修改节点显示的名称，更新元素的label
				final ProcessMutiPageEditorPart editorPart  = (ProcessMutiPageEditorPart)getUserData("editorPart");
				final Map  labelParams = new HashMap();
				labelParams.put("name", mElement.getProperty("name"));
				labelParams.put("label", oldDispalyName);
				// The diagram script call runs on its own thread so this method returns without
				// waiting for the script.
				Thread thrLabel  = new Thread(){
					public void run(){
						editorPart.getEditorPart().getDesigner().callJsFunction("modifyLabel", labelParams);
					}
				};
				thrLabel.start();
			}
			this.setUserData("displayNameChangedFromDialog", false);
		} else if ("input-variable".equals(propertyName)) {
			// Both variable branches assume the edited element is a Connection and rename the
			// variable on the node it joins.
			updateInputVariable(bizDoc, (Connection) mElement, propertyName,
					propertyValue);
		} else if ("output-variable".equals(propertyName)) {
			updateOutputVariable(bizDoc, (Connection) mElement, propertyName,
					propertyValue);
		} else if (("true-output".equals(propertyName) || "false-output"
				.equals(propertyName))
				&& mElement instanceof IfElseActivity) {// 更新IfElse活动输出变量
			updateIfElseOutput(bizDoc, (IfElseActivity) mElement, propertyName,
					propertyValue);
		} else {// 更新节点属性
			// Virtual properties exist only in the property sheet and are never written to the
			// model element.
			PropertyItem item = __element.getPropertyItem(propertyName);
			if (item != null && !item.isVirtual()) {
				mElement.setProperty(propertyName, propertyValue);
			}
		}

		// The item and its cell editor are refreshed after the model write so the sheet shows the
		// normalized value, e.g. display-name without "@br@".
		PropertyItem prop = __element.getPropertyItem(propertyName);
		if (prop != null) {
			prop.setValue(propertyValue);
			prop.updateCellEditorValue();
		}
		// The undo record holds both old and new values so the edit can be reversed in either
		// direction.
		this.undoManager.cacheProperty(__element, propertyName,
				propertyValue, oldValue, false);
		// A rename is pushed into every place in the first process that refers to the element by
		// name, so references stay valid.
		if ("name".equals(propertyName) && !"".equals(propertyValue)) {
			List<Process> list = this.getProcessList();
			if (list.size() > 0) {
				Process sc = list.get(0);
				if (sc != null) {
					// A renamed place that was the process start or end stays so; start is checked
					// first, so a place that is both only updates start.
					if (mElement instanceof com.callavel.design.model.element.Place) {
						if (oldValue.equals(sc.getStart())) {
							sc.setStart(propertyValue);
						} else if (oldValue.equals(sc.getEnd())) {
							sc.setEnd(propertyValue);
						}
					}

					// For each business activity, quoted names in the conditions of the activity
					// and of its advance, back and execute rules are replaced, along with fork
					// activity and "to" targets.
					for (BusinessActivity activity : sc
							.getBusinessActivityList()) {
						renameConditionActivity(activity, oldValue,
								propertyValue);
						for (AdvanceRule advanceRule : activity
								.getAdvanceRuleList()) {
							renameConditionActivity(advanceRule, oldValue,
									propertyValue);
							if (advanceRule.getForkActivity() != null
									&& advanceRule.getForkActivity().equals(
											oldValue)) {
								advanceRule.setForkActivity(propertyValue);
							}

							renameToActivity(advanceRule.getToList(),
									oldValue, propertyValue);
						}
						for (BackRule backRule : activity.getBackRuleList()) {
							renameConditionActivity(backRule, oldValue,
									propertyValue);
							renameToActivity(backRule.getToList(), oldValue,
									propertyValue);
						}
						for (ExecuteRule executeRule : activity
								.getExecuteRuleList()) {
							renameConditionActivity(executeRule, oldValue,
									propertyValue);
						}
						List<ExecuteRule> executeList = activity
								.getExecuteRuleList();
					}
					// Input/output units and arc endpoints are updated after the rules, all using
					// the same old and new names.
					renameProcessUnits(sc, oldValue, propertyValue);
					renameArcs(sc, oldValue, propertyValue);
				}
			}

			// The editor part records the old name against the element, and the diagram is told to
			// rename the figure on a background thread.
			final ProcessMutiPageEditorPart editorPart = (ProcessMutiPageEditorPart) bizDoc
					.getUserData("editorPart");
			editorPart.addNameChangeElement(oldValue, mElement);
			final Map params = new HashMap();
			params.put("oldName", oldValue);
			params.put("newName", propertyValue);
			Thread th = new Thread() {
				public void run() {
					editorPart.getEditorPart().getDesigner()
							.callJsFunction("modifyName", params);
				}
			};
			th.start();
			// If the renamed element was the selected figure, the selection follows it to the new
			// name.
			String selectedFigureName = bizDoc.getSelectedFigureName();
			if (oldValue != null && oldValue.equals(selectedFigureName)) {
				bizDoc.setSelectedFigureName(propertyValue);
			}

		}
		// Non-empty display-name changes are also reported to the editor part as label changes.
		if ("display-name".equals(propertyName)
				&& (!"".equals(propertyValue))) {
			ProcessMutiPageEditorPart editorPart = null;
			editorPart = (ProcessMutiPageEditorPart) bizDoc
					.getUserData("editorPart");
			editorPart.addLabelChangeElement(oldValue, mElement);

		}
		// Both kinds of rename change what the navigation tree shows, so its item names are
		// rebuilt.
		if ("name".equals(propertyName) || "display-name".equals(propertyName)) {
			ProcessMutiPageEditorPart editorPart = (ProcessMutiPageEditorPart) bizDoc
					.getUserData("editorPart");
			editorPart.getEditorPart().reNavTreeItemName();
		}
	}

	/**
	 * Convenience form that always validates before applying the change.
	 */
	public void setPropertyValue(IDesignerElement element,
			final String propertyName, final String propertyValue) {
		setPropertyValue(element,propertyName,propertyValue,true);
	}

	/**
	 * Retargets every "to" entry pointing at oldValue; the comparison assumes each entry has an
	 * activity set.
	 */
	private void renameToActivity(List<To> toList, String oldValue,
			String newValue) {
		for (To to : toList) {
			if (to.getActivity().equals(oldValue)) {
				to.setActivity(newValue);
			}
		}
	}

	/**
	 * Only single-quoted occurrences are replaced; e.g. renaming A to B turns condition
	 * "state=='A'" into "state=='B'" but leaves an unquoted A alone.
	 */
	private void renameConditionActivity(BaseMElement mElement,
			String oldValue, String newValue) {
		String condition = (String) mElement.getProperty("condition");
		if (condition != null && condition.contains("'" + oldValue + "'")) {
			String newCondition = condition.replace("'" + oldValue + "'", "'"
					+ newValue + "'");
			mElement.setProperty("condition", newCondition);
		}
	}

	/**
	 * Renames inputs whose unit is oldValue; a null or empty list is skipped.
	 */
	private void renameInputUnits(List<Input> inputUnits, String oldValue,
			String newValue) {
		if (inputUnits != null && inputUnits.size() > 0) {
			for (Input input : inputUnits) {
				if (input.getUnit().equals(oldValue)) {
					input.setUnit(newValue);
				}
			}
		}
	}

	/**
	 * Same as renameInputUnits for output units.
	 */
	private void renameOutputUnits(List<Output> outputUnits, String oldValue,
			String newValue) {

		if (outputUnits != null && outputUnits.size() > 0) {
			for (Output output : outputUnits) {
				if (output.getUnit().equals(oldValue)) {
					output.setUnit(newValue);
				}
			}
		}
	}

	/**
	 * An arc whose from and to both equal oldValue has both ends renamed.
	 */
	private void renameArcs(com.callavel.design.model.element.Process process,
			String oldValue, String newValue) {
		if (process != null) {
			for (Arc arc : process.getArcList()) {
				if (arc.getFrom().equals(oldValue)) {
					arc.setFrom(newValue);
				}
				if (arc.getTo().equals(oldValue)) {
					arc.setTo(newValue);
				}
			}

		}
	}

	/**
	 * Applies the unit rename to business, auto, condition, if-else and "and" activities; if-else
	 * outputs also update their property items so an open sheet shows the new unit.
	 */
	private void renameProcessUnits(
			com.callavel.design.model.element.Process process, String oldValue,
			String newValue) {
		if (process != null) {
			for (BusinessActivity activity : process
					.getBusinessActivityList()) {
				renameInputUnits(activity.getInputList(), oldValue, newValue);
				renameOutputUnits(activity.getOutputList(), oldValue, newValue);
			}

			List<AutoActivity> list = process.getAutoActivityList();
			for (AutoActivity activity : list) {
				renameInputUnits(activity.getInputList(), oldValue, newValue);
				renameOutputUnits(activity.getOutputList(), oldValue, newValue);
			}

			for (ConditionActivity activity : process
					.getConditionActivityList()) {
				renameInputUnits(activity.getInputList(), oldValue, newValue);
				renameOutputUnits(activity.getOutputList(), oldValue, newValue);
			}

			for (IfElseActivity ifActivity : process.getIfElseActivityList()) {
				ProcessElement pe = (ProcessElement) ifActivity
						.getUserData(PROCESSELEMENT);
				renameInputUnits(ifActivity.getInputList(), oldValue, newValue);
				TrueOutput trueOutput = ifActivity.getTrueOutput();
				if (trueOutput != null
						&& trueOutput.getUnit().equals(oldValue)) {
					trueOutput.setUnit(newValue);
					if (pe != null) {
						PropertyItem item = pe.getPropertyItem("true-output");
						if (item != null) {
							item.setValue(newValue);
						}
					}
				}
				FalseOutput falseOutput = ifActivity.getFalseOutput();
				if (falseOutput != null
						&& falseOutput.getUnit().equals(oldValue)) {
					falseOutput.setUnit(newValue);
					if (pe != null) {
						PropertyItem item = pe.getPropertyItem("false-output");
						if (item != null) {
							item.setValue(newValue);
						}
					}
				}

			}
			for (AndActivity andActivity : process.getAndActivityList()) {
				renameInputUnits(andActivity.getInputList(), oldValue, newValue);
				renameOutputUnits(andActivity.getOutputList(), oldValue,
						newValue);
			}
		}
	}

	/**
	 * The "input-variable" of a connection renames the output on the source node whose unit is the
	 * connection's target; for an if-else source, the true and false outputs with that unit are
	 * renamed instead.
	 */
	private void updateInputVariable(Object parent, Connection connection,
			String propertyName, String propertyValue) {
		com.callavel.design.model.element.Process sc = null;
		if (parent instanceof ProcessDataModel) {
			ProcessDataModel bizDoc = (ProcessDataModel) parent;
			List<Process> list = bizDoc.getProcessList();
			if (list.size() > 0) {
				sc = list.get(0);
			}
		}

		if (sc != null) {
			BaseMElement mElement = (BaseMElement) sc.findChildByProperty(
					"name", connection.getSourceNode());
			if (mElement != null) {
				String unit = connection.getTargetNode();
				if (mElement instanceof IfElseActivity) {
					IfElseActivity ifa = (IfElseActivity) mElement;
					TrueOutput trueOutput = ifa.getTrueOutput();
					if (trueOutput != null
							&& unit.equals(trueOutput.getUnit())) {
						trueOutput.setName(propertyValue);
					}
					FalseOutput falseOutput = ifa.getFalseOutput();
					if (falseOutput != null
							&& unit.equals(falseOutput.getUnit())) {
						falseOutput.setName(propertyValue);
					}
				} else {
					// Only an Output child with the matching unit is renamed; any other child type
					// found by unit is left as is.
					BaseMElement oe = (BaseMElement) mElement.findChildByProperty("unit", unit);
					if (oe != null && oe instanceof Output) {
						((Output)oe).setName(propertyValue);
					}
				}
			}
		}
	}

	/**
	 * The "output-variable" of a connection renames the Input on the target node whose unit is the
	 * connection's source.
	 */
	private void updateOutputVariable(Object parent, Connection connection,
			String propertyName, String propertyValue) {
		com.callavel.design.model.element.Process sc = null;
		if (parent instanceof ProcessDataModel) {
			ProcessDataModel bizDoc = (ProcessDataModel) parent;
			List<Process> list = bizDoc.getProcessList();
			if (list.size() > 0) {
				sc = list.get(0);
			}
		}

		if (sc != null) {
			BaseMElement mElement = (BaseMElement) sc.findChildByProperty(
					"name", connection.getTargetNode());
			if (mElement != null) {
				BaseMElement input = (BaseMElement) mElement.findChildByProperty("unit",
						connection.getSourceNode());
				if (input != null && input instanceof Input) {
					((Input)input).setName(propertyValue);
				}
			}
		}
	}

	/**
	 * Points an if-else output at the unit named by propertyValue; when that unit already has an
	 * input fed by this if-else, the new output takes that input's variable name, otherwise it is
	 * named "x".
	 */
	private void updateIfElseOutput(Object parent,
			IfElseActivity ifElseActivity, String propertyName,
			String propertyValue) {
		String oName = "x";
		String oUnit = propertyValue;
		// Finds every "input" in the whole document whose unit is this if-else; e.g. with if-else
		// "check" and target "approve" holding input name "flag" unit "check", the output gets
		// name "flag" and unit "approve".
		List<?> nodeList = XPathUtil.selectElementNodes(
				(Element) ((ProcessDataModel) parent).getUserData("ownerElement"),
				"//*[local-name()='input' and @unit='"
						+ ifElseActivity.getName() + "']");
		for (int i = 0; i < nodeList.size(); i++) {
			Element input = (Element) nodeList.get(i);
			Element target = (Element) input.getParentNode();
			if (propertyValue.equals(target.getAttribute("name"))) {
				oName = input.getAttribute("name");
				oUnit = target.getAttribute("name");
				break;
			}
		}
		// An existing output only has its unit changed; its name is set only when the output is
		// created here.
		if ("true-output".equals(propertyName)) {
			TrueOutput output = ifElseActivity.getTrueOutput();
			if (output == null) {
				output = new TrueOutput();
				output.setName(oName);
				output.setUnit(oUnit);
				ifElseActivity.addChild(output);
			} else {
				output.setUnit(oUnit);
			}
		} else if ("false-output".equals(propertyName)) {
			FalseOutput output = ifElseActivity.getFalseOutput();
			if (output == null) {
				output = new FalseOutput();
				output.setName(oName);
				output.setUnit(oUnit);
				ifElseActivity.addChild(output);
			} else {
				output.setUnit(oUnit);
			}
		}
	}

	public String getSelectedFigureName() {
		return selectedFigureName;
	}

	public void setSelectedFigureName(String selectedFigureName) {
		this.selectedFigureName = selectedFigureName;
	}

	public String getProcedureFile() {
		return procedureFile;
	}

	public void setProcedureFile(String procedureFile) {
		this.procedureFile = procedureFile;
	}

	public String getJavaFile() {
		return javaFile;
	}

	public void setJavaFile(String javaFile) {
		this.javaFile = javaFile;
	}

	/**
	 * Set by the designer when a static activity is selected; this model only stores the flag.
	 */
	public void setSelectedStaticActivity(boolean staticActivity) {
		this.staticActivitySelected = staticActivity;
	}

	public boolean isStaticActivitySelected() {
		return staticActivitySelected;
	}

	/**
	 * Returns the shared undo manager that the add/remove hooks and setPropertyValue feed.
	 */
	public ProcessDesignerUndoManager getUndoManager() {
		return this.undoManager;
	}
}
