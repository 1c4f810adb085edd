/*
 * Wraps one element of a W3C DOM UI document with designer state: a dom4j config element that
 * describes its component type, a tree of child wrappers, lists of property and event items, and a
 * component object created on first use. Reads and writes go through getProperyValue and
 * setPropertyValue. These choose among virtual items, path expressions, composite "key:value;"
 * strings such as style, and plain attributes, and they keep each item's cached value in step with
 * the DOM. Code reaches the wrapper from a DOM node through its "owerXuiElement" user data.
 * Child-list edits also change the DOM, and most getters need setConfigElement and
 * setOriginElement to have run first.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.ui.editors.IDataModel;
import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.util.XuiDynJavaManager;
import com.callavel.studio.ui.views.ConsoleView;
import com.callavel.studio.util.CommonFun;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.XPathUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XuiElement implements IDesignerElement {
	
	/**
	 * Explicit id set by setId or by a successful xid change; when it is null or empty, getId
	 * falls back to the xid property.
	 */
	private String elementId;
	
	/**
	 * Looks for the nearest complex-component ancestor but checks at most five: i counts steps,
	 * and once the fifth ancestor (i == 4) fails the test the method returns null. The walk also
	 * ends with null at an ancestor named "view", which is not itself tested, or at the top of the
	 * tree.
	 */
	public XuiElement getOwnerComponent() {
		int i = 0;
		XuiElement owerElement = this.getParentElement();
		while (owerElement != null && !"view".equals(owerElement.getName())) {
			if (owerElement.isComplexComponent()) {
				return owerElement;
			}
			if (i == 4) {
				return null;
			}
			owerElement = owerElement.getParentElement();
			i++;
		}
		return null;
	}

	/**
	 * Counts every preceding DOM sibling node, text and comment nodes included, so the result is a
	 * node position rather than an element index. For example, an element preceded by one
	 * whitespace text node and one element gives 2. With no origin element the result is 0.
	 */
	public int index() {

		int result=0;
		if(originElement!=null){
			Node pibling=originElement.getPreviousSibling();
			while(pibling!=null){
				result++;
				pibling=pibling.getPreviousSibling();
			}
			
		}		
		return result;
	}
	/**
	 * Shared by all instances and by genaDesignerId, so each new wrapper and each generated id
	 * takes the next number: "id_1", "id_2" and so on.
	 */
	private static long designIdCounter = 1;
	public static String genaDesignerId(){
		return "id_"+(designIdCounter++);
	}
	private boolean newFlag = false;
	private boolean dir = false;
	private boolean visible = false;
	/**
	 * 是否内部组件
	 */
	private boolean innerComponent = false;
	/**
	 * 设计期元素id，XMod中的ID用作UI设计期元素的ID，复杂组件没有XID，进行辅助。（用法保持与ID原有特性兼容性）
	 */
	private String designId;
	
	/**
	 * 根据control属性查找对应的组件定义元素
	 * @return
	 */
	public XuiElement getComponentDefine(){
		// The control value is matched against an @id attribute anywhere in the document, starting
		// from the root element's DOM node. The result is the match's wrapper from its
		// "owerXuiElement" user data, so a node without a wrapper yields null.
		String id = getProperyValue("control");
		if(id!=null&&!id.trim().equals("")){
			org.w3c.dom.Element elem = (org.w3c.dom.Element)XPathUtil.selectSingleNode(this.getXuiDataModel().getRootElement().getOriginElement(), "//*[@id='"+id+"']");
			if(elem!=null){
				return (XuiElement)elem.getUserData("owerXuiElement");
			}
		}
		return null;
	}
	/**
	 * Sibling wrappers are found through the DOM sibling's "owerXuiElement" user data; the result
	 * is null when there is no sibling element.
	 */
	public XuiElement getNextSiblingElement(){
		org.w3c.dom.Element elem = (org.w3c.dom.Element)W3cDocumentHelper.getNextSiblingElement(originElement);
		if(elem!=null){
			return (XuiElement)elem.getUserData("owerXuiElement");
		}else{
			return null;
		}
	}
	public XuiElement getPrevSiblingElement(){
		org.w3c.dom.Element elem = (org.w3c.dom.Element)W3cDocumentHelper.getPrevSiblingElement(originElement);
		if(elem!=null){
			return (XuiElement)elem.getUserData("owerXuiElement");
		}else{
			return null;
		}
	}
		
	/**
	 * Every new wrapper takes a fresh design id; setOriginElement may later replace it with one
	 * already stored on the DOM element.
	 */
	public XuiElement(){
		if(originElement!=null){
		}
		designId = "id_"+(designIdCounter++);
	}
	
	public String getDesignId() {
		return designId;
	}
	/**
	 * Also stores the id as "designId" user data on the DOM element, so a wrapper built later over
	 * the same element adopts it in setOriginElement.
	 */
	public void setDesignerId(String designId) {
		this.designId = designId;
		if(this.originElement!=null){
			this.originElement.setUserData("designId", designId, null);
		}
	}
	
	private String clientPath;
	public void setClientPath(String clientPath) {
		this.clientPath = clientPath;
	}

	public String getClientPath() {
		return clientPath;
	}

	public boolean isInnerComponent() {
		return innerComponent;
	}
	public void setInnerComponent(boolean innerComponent) {
		this.innerComponent = innerComponent;
	}
	/**
	 * Created lazily by getComponent; cleared by dispose.
	 */
	private IComponent component;	
	/**
	 * Built from the config's "java-class". If XuiDynJavaManager knows the class under the
	 * config's "base-path" it builds the instance; otherwise reflection does, and a failed
	 * reflective load is swallowed without a log. The field stays null after any failure, so every
	 * later call tries again. A config element must be set.
	 */
	public IComponent getComponent(){
		if (component == null) {
			try {
				String basePath = configElement.attributeValue("base-path");
				String javaClass = configElement.attributeValue("java-class");
				if (!CommonUtil.isEmpty(javaClass)) {
					if (XuiDynJavaManager.exist(basePath, javaClass)) {
						this.component = (IComponent) XuiDynJavaManager.newInstance(basePath,javaClass);
						if(this.component!=null){
							this.component.setDesigner(getXuiDataModel().getDesigner());
							this.component.setXuiElement(this);
						}
					}else{
						try{
							this.component = (IComponent)Class.forName(javaClass).newInstance();
							if(this.component!=null){
								this.component.setDesigner(getXuiDataModel().getDesigner());
								this.component.setXuiElement(this);
							}
						}catch(Exception e){
							
						}
					}
					
				}
			} catch (Exception e) {
				LogUtil.error("获取组件对象出错", e);
			}
		}
		return component;
	}
	/**
	 * Only the back-reference is set here; unlike getComponent, no designer is handed to the
	 * component.
	 */
	public void setComponent(IComponent component){
		this.component = component;
		if (this.component != null) {
			this.component.setXuiElement(this);
		}
	}
	
	/**
	 * Cached label, also set by setDisplayName and by writes to a display property.
	 */
	private String displayName;
	public String getDisplayName(){
		// The display-property attribute lists comma-separated property names. The first one with
		// a non-empty value wins and is also left in the displayName field.
		String p = configElement.attributeValue("display-property");
		if (p != null && !p.equals("")) {
			String[] s = p.split(",");
			int length = s.length;
			for (int i = 0; i < length; i++) {
				displayName = getProperyValue(s[i]);
				if (displayName != null && !displayName.equals("")) {
					break;
				}
			}
		}
		// When display-property is absent, the field's earlier value is used. Only when it is
		// empty is a label built from the xid attribute or the short element name, with " (class)"
		// added when the model asks for classes. For example, xid "btn1" with class "x-btn" gives
		// "btn1 (x-btn)".
		if("".equals(displayName) || null == displayName){
			String xid = getOriginElement().getAttribute("xid");
			if (xid == null || xid.equals("")) {
				xid = getXuiDataModel().getShortName(getName());
			}
			String cls ="";
			if(getXuiDataModel().displayClass()){
				cls = getOriginElement().getAttribute("class");
				if (cls != null && !cls.equals("") && xid != null
						&& !xid.equals("")) {
					cls = " (" + cls + ")";
				}
			}
			String ret = xid + cls;
			if (ret == null || ret.equals("")) {
				ret = getXuiDataModel().getShortName(getName());
			}
			return ret;
		}else
			return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	private String targetTag;
	public String getTargetTag() {
		return targetTag;
	}
	public void setTargetTag(String targetTag) {
		this.targetTag = targetTag;
	}
	
	/**
	 * Returns "" when no config element is set, but null when the config exists and lacks the
	 * attribute.
	 */
	public String getConfigAttribute(String name){
		org.dom4j.Element cfg = this.getConfigElement();
		if (cfg != null) {
			return cfg.attributeValue(name);
		}
		return "";
	}
	
	/**
	 * An empty value counts as absent, so a property stored as "" reports false.
	 */
	public boolean hasProperty(String p){
		if (CommonUtil.isEmpty(this.getProperyValue(p))) {
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * dom4j description of the component type; most getters below read it without a null check, so
	 * it must be set first.
	 */
	private org.dom4j.Element configElement;	
	public void setConfigElement(org.dom4j.Element configElement) {
		this.configElement = configElement;
	}

	public org.dom4j.Element getConfigElement() {
		return configElement;
	}
	
	/**
	 * An explicit id from setId or an xid change wins over the xid property.
	 */
	public String getId() {
		if(elementId==null || "".equals(elementId)){
			return getProperyValue("xid");
		}else{
			return elementId;
		}
	}
	
	public void setId(String id){
		elementId = id;
	}
	
	public String getBasePath(){	
		return getConfigElement().attributeValue("base-path");
	}
	private String name;
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * A name given to setName overrides the config's "name" attribute.
	 */
	public String getName(){
		return name==null?configElement.attributeValue("name"):name;
	}
	/**
	 * 是否校验内部组件
	 */
	private boolean validateInnerComponent = true;
	public void setValidateInnerComponent(boolean validateInnerComponent){
		this.validateInnerComponent = validateInnerComponent;
	}
	public boolean getValidateInnerComponent(){
		return this.validateInnerComponent;
	}
	/**
	 * 组件内部校验组件的条件，默认值为空，即校验所有
	 */
	private String checkupCondition = null;
	public void setCheckupCondition(String condition){
		this.checkupCondition = condition;
	}
	public String getCheckupCondition(){
		return this.checkupCondition;
	}
	
	/**
	 * The only config getter here that tolerates a missing config element, returning "".
	 */
	public String getTagName(){
		if(configElement==null){
			return "";
		}
		return configElement.attributeValue("tag-name");
	}
	private String icon;
	public void setIcon(String icon){
		this.icon = icon;
	}
	public String getIcon(){
		// An icon given to setIcon overrides the config's "icon" attribute.
		return icon!=null?icon:configElement.attributeValue("icon");
	}
	
	public boolean isComplexComponent(){
		// Only the literal "true" marks a complex component.
		return "true".equals(configElement.attributeValue("is-complex-component"));
	}
	
	public String getDisplayProperty(){
		return configElement.attributeValue("display-property");
	}

	/**
	 * Matching is exact and case-sensitive with no trimming. A config value of "label, title"
	 * matches "label" but not "title", because the second entry is " title".
	 */
	public boolean isDisplayProperty(String name) {
		String p = configElement.attributeValue("display-property");
		if (!CommonUtil.isEmpty(p)) {
			String[] s = p.split(",");
			for (String ps : s) {
				if (name.equals(ps)) {
					return true;
				}
			}
		}
		return false;
	}

	public String getText(){
		return configElement.attributeValue("text");
	}
	
	public String getBindingComponent(){
		return configElement.attributeValue("binding-component");
	}
	
	public String getComponentType(){
		return configElement.attributeValue("component-type");
	}
	public String getDiscriminateCondition(){
		return configElement.attributeValue("discriminate-condition");
	}
	
	public String getValidator(){
		return configElement.attributeValue("validator");
	}
	
	public String getDesignView() {
		return this.configElement.attributeValue("design-view");
	}
	public String getNamespace() {
		return configElement.attributeValue("namespace");
	}
	public String getPElementRanges(){
		return configElement.attributeValue("p-element-ranges");
	}

	/**
	 * 是否是新建的元素
	 * @return
	 */
	public boolean isNew() {
		return newFlag;
	}

	public void setNew(boolean newFlag) {
		this.newFlag = newFlag;
	}

	/**
	 * 是否是目录
	 * @return
	 */
	public boolean isDir() {
		return dir;
	}


	public void setDir(boolean dir) {
		this.dir = dir;
	}
	
	
	public XuiElement getParentElement() {
		return parentElement;
	}


	/**
	 * Also appends this element to the new parent's child list, so calling it twice with the same
	 * parent adds it twice. The old parent's list is not touched and no DOM node moves.
	 */
	public void setParentElement(XuiElement parentElement) {
		this.parentElement = parentElement;
		if(this.parentElement!=null){
			this.parentElement.addChild(this);
		}
	}

	public XuiDataModel getXuiDataModel() {
		return xuiDataModel;
	}


	public void setXuiDataModel(XuiDataModel xuiDataModel) {
		this.xuiDataModel = xuiDataModel;
	}

	/**
	 * 从父节点中删除
	 */
	public void removeFromParent(){
		// Drops this element from both the parent's child list and the parent's DOM node; a parent
		// is required.
		parentElement.removeChild(this);
	}

	/**
	 * 通过组建类别查找子节点
	 * @param type
	 * @return
	 */
	public List<XuiElement> getChildrenComponentType(String type){
		// Checks only the raw list of direct children, so dir entries are tested themselves and
		// their contents are not.
		List<XuiElement> result = new ArrayList<XuiElement>();
		for(XuiElement child:children){
			String componentType = child.getConfigElement().attributeValue("component-type");
			if(type.equals(componentType)){
				result.add(child);
			}
		}
		return result;
	}
	/**
	 * Depth-first and pre-order: a matching child is added before its own matching descendants.
	 */
	private void collectChildrenByComponentType(String type,List<XuiElement> dest){
		
		for(XuiElement child:children){
			String componentType = child.getConfigElement().attributeValue("component-type");
			if(type.equals(componentType)){
				dest.add(child);
			}
			child.collectChildrenByComponentType(type, dest);
		}
	}
	
	public List<XuiElement> getAllChildrenByComponentType(String type){
		
		List<XuiElement> result = new ArrayList<XuiElement>();
		collectChildrenByComponentType(type, result);
		return result;
	}
	
	/**
	 * 子节点数组
	 */
	private List<XuiElement> children = new ArrayList<XuiElement>();
	
	private XuiDataModel xuiDataModel;
	private XuiElement parentElement;
	
	/**
	 * A child flagged as dir is replaced by its own children, flattened recursively, so dir
	 * entries never appear in the result. indexOfChild and getVisibleChildren use the raw list
	 * instead.
	 */
	public List<XuiElement> getChildren() {
		List<XuiElement> result = new ArrayList<XuiElement>();
		for(XuiElement child:children){
			if(child.dir){
				result.addAll(child.getChildren());
			}else{
				result.add(child);
			}
			
		}
		return result;
	}

	/**
	 * Position in the raw list, which counts dir entries, so it can differ from the position in
	 * getChildren.
	 */
	public int indexOfChild(XuiElement child){
		return children.indexOf(child);
	}
	
	//获取可见的子节点
	public List<XuiElement> getVisibleChildren() {
		List<XuiElement> result = new ArrayList<XuiElement>();
		for(XuiElement child:children){
			if(child.isVisible()){
				result.add(child);
			}
			
		}
		return result;
	}

	
	/**
	 * The given list becomes the internal list itself, so later changes through either reference
	 * are shared.
	 */
	public void setChildren(List<XuiElement> children) {
		this.children = children;
	}
	
	/**
	 * 映射到xml文件上的元素
	 */
	private Element originElement;
	public Element getOriginElement() {
		return originElement;
	}


	/**
	 * Requires a non-null element. If the DOM element already carries a "designId" from an earlier
	 * wrapper, this wrapper adopts it; otherwise this wrapper's id is stamped on the element. This
	 * keeps design ids stable when wrappers are rebuilt over the same DOM.
	 */
	public void setOriginElement(Element originElement) {
		this.originElement = originElement;
		String id = (String)this.originElement.getUserData("designId");
		if(id==null||id.equals("")){
			this.originElement.setUserData("designId",designId,null);
		}else{
			this.designId = id;
		}
	}

	/**
	 * A true flag always wins. With the flag false the config decides, and anything but the
	 * literal "false" (a missing attribute included) means visible, so setVisible(false) cannot
	 * hide an element whose config shows it.
	 */
	public boolean isVisible() {
		if(visible){
			return visible;
		}
		return !"false".equals(configElement.attributeValue("visible"));
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Case-insensitive search of top-level items and one level of their child items, in list
	 * order. For items [A with child b, B], a lookup of "b" returns A's child before item B is
	 * reached.
	 */
	public PropertyItem getPropertyItem(String name){
		for (PropertyItem p : propertyList) {
			if (p.getName().equalsIgnoreCase(name)) {
				return p;
			}else{
				List<PropertyItem> childList = p.getChildList();
				for(PropertyItem item:childList){
					if(item.getName().equalsIgnoreCase(name)){
						return item;
					}
				}
				
			}
		}
		return null;
	}
	
	
	private List<PropertyItem> propertyList = new ArrayList<PropertyItem>();
	
	public void setPropertyList(List<PropertyItem> propertyList){
		this.propertyList =  propertyList;
	}
	
	public void  setPropertyGroupEnabled(String group,boolean enabled){
		for(PropertyItem item:this.getPropertyList()){
			if(group.equals(item.getGroupName())){
				item.setEnabled(enabled);
			}
		}
	}
	
	private boolean checkAttributeCondition(org.w3c.dom.Element element,String expression){
		
		
		int p1 = expression.lastIndexOf("@");
		int p2 = expression.lastIndexOf("=");
		if(p1==-1 || p2==-1 || p2<p1){
			return true;
		}
		String attrName = expression.substring(p1+1,p2).trim();
		if(element.hasAttribute(attrName)){
			return true;
		}else{
			return false;
		}
	}
	
	public void refreshPropertyCellEditor(){
		// Runs only when a designer exists and its property panel shows this element.
		if(this.getXuiDataModel().getDesigner()!=null && this.getXuiDataModel().getDesigner().getPropertyEditorPanel().getCurrentElement()==this){
		for(PropertyItem item:this.getPropertyList()){
			String cond = item.getEnabledCondition();
			if(!CommonUtil.isEmpty(cond)){
				// Each enabled condition is evaluated as XPath against the DOM element; a null or
				// "false" result disables the item and pushes the value to its cell editor.
				Object result = XPathUtil.selectSingleNode(this.getOriginElement(), cond, null);
				if("false".equals(result)||result==null){
					// When the attribute named in the condition is not set on the element, the
					// condition is evaluated again against the config's "default-value" element. A
					// first result of "true" keeps the item enabled, so default values count.
					if(!this.checkAttributeCondition(this.getOriginElement(), cond)){
						org.dom4j.Element defaultValue = (org.dom4j.Element)this.getConfigElement().selectSingleNode("default-value");
						if(defaultValue!=null){
							List<?> nodes = defaultValue.selectNodes(cond);
							if(nodes.size()>0){
								Object first = nodes.get(0);
								if("true".equals(""+first)){
									item.setEnabled(true);
									continue;
								}
							}
						}
					}
					item.setEnabled(false);
					item.updateCellEditorValue();
				}else{
					item.setEnabled(true);
				}
			}
		}
		// The panel is refreshed once after all items are updated, and then the events get the
		// same treatment.
		getXuiDataModel().getDesigner().getPropertyEditorPanel().refresh();
		
		this.refreshEventCellEditor();
		}
	}
	
	/**
	 * Same enable rules as for properties but without the default-value fallback. It reads the
	 * designer without a null check, so callers need one.
	 */
	public void refreshEventCellEditor(){
		if(this.getXuiDataModel().getDesigner().getEventEditorPanel().getCurrentElement()!=this){
			return;
		}
		for(EventItem item:this.getEventItemList()){
			String cond = item.getEnabledCondition();
			if(!CommonUtil.isEmpty(cond)){
				Object result = XPathUtil.selectSingleNode(this.getOriginElement(), cond, null);
				if("false".equals(result)||result==null){
					item.setEnabled(false);
					item.updateCellEditorValue();
				}else{
					
					item.setEnabled(true);
				}
			}
		}
	}
	
	public List<PropertyItem> getPropertyList() {
		return propertyList;
	}

	private List<EventItem> eventItemList = new ArrayList<EventItem>();
	
	public List<EventItem> getEventItemList() {
		return eventItemList;
	}

	
	public void setEventItemList(List<EventItem> eventItemList) {
		this.eventItemList = eventItemList;
	}

	/**
	 * Order of resolution: a virtual item returns its value or fixed value, and with no item the
	 * DOM attribute is read ("" when absent). An item with a path is read through getValueByPath,
	 * and the value is cached in the item.
	 */
	public String getProperyValue(String name){
		PropertyItem item = getPropertyItem(name);
		if(name.equals("style")){
		}
		if(item!=null && item.isVirtual()){
			String value = item.getValue();
			if(value==null || value.equals("")){
				value =  item.getFixedValue();
			}
			return value;
		}else if(item==null ){
			String value = W3cDocumentHelper.getAttribute(this.originElement,name);
			return (value!=null?value:"");
		}else{		
				String path = item.getPath();
				if(path!=null && !path.equals("")){
					String value = getValueByPath(name,path,item.isStyleProp());
					item.setValue(value);
					if(path.startsWith("@")){
						return item.getValue();
					}else{
						return item.getValue();
					}
				}else{
				// Style items read their key from the style string and writeTo items from the
				// composite property. An item with none of these returns its cached value without
				// reading the DOM, so setPropertyValue must keep item values current.
				String writeTo = item.getWriteTo();
				if(item.isStyleProp()){
					item.setValue(this.getCssStyle(name));
				}else if(writeTo!=null && !writeTo.equals("")){
					item.setValue(this.getCombPropertyValue(writeTo, name));
				}
					
				}
			return item.getValue();
		}
	}
	
	/**
	 * Joins ancestor tag names root first, then adds this element's tag with its raw child index.
	 * Root "window", parent "div" and this "span" as the third child give "window/div/span[2]". An
	 * element without a parent gets no index.
	 */
	public String getPath() {
		List<String> pn = new ArrayList<String>();
		this.collectPathTags(this.getParentElement(), pn);
		StringBuffer sb = new StringBuffer();
		for(String s:pn){
			sb.append(s+"/");
		}
		int i = this.getIndex();
		if(i!=-1){
			sb.append(this.getTagName()+"["+i+"]");
		}else{
			sb.append(this.getTagName());
		}
		return sb.toString();
	}
	/**
	 * Inserts at index 0 while recursing upward, so the list ends up root first.
	 */
	private void collectPathTags(XuiElement parent,List<String> list) {
		if (parent == null) {
			return;
		}
		list.add(0, parent.getTagName());
		collectPathTags(parent.getParentElement(), list);
	}
	public int getIndex(){
		if(this.getParentElement() != null){
			return this.getParentElement().indexOfChild(this);
		}
		return -1;
	}


	/**
	 * Reads one key from the composite "style" property, then trims whitespace and one leading and
	 * one trailing ";". For example, "color:red" yields "red".
	 */
	public String getCssStyle(String name) {
		String style = null;
		
		if(style==null){
		style = getCombPropertyValue("style",name);
		}
		if(style!=null){
			style = style.trim();
			if(style.startsWith(";")){
				style = style.substring(1);
			}
			if(style.endsWith(";")){
				style = style.substring(0,style.length()-1);
			}
		}
		return style;
	}

	/**
	 * Parses "key:value;..." text, splitting each entry at its first ":" only, so values that
	 * contain ":" stay whole. Keys match case-insensitively after transPropName. Returns null
	 * rather than "" when the style or key is missing.
	 */
	public String getCssStyle(String style,String name) {
		
		name = transPropName(name);
		if(style==null || style.equals("")){
			return null;
		}
		String[] items = style.split(";");
		for(String item:items){
			//解析每个部分
			String[] t = item.split(":", 2);
			if(t.length==2){
				String key = t[0].trim();
				String value = t[1].trim();
				if(key.equalsIgnoreCase(name)){
					return value;
				}
			}
		}
		return null;
	}
	
	public void setCssStyle(String name,String value) {
		
		// A component definition referenced by the "control" property gets the item value too, so
		// both elements show it. Only this element's style property changes the DOM.
		XuiElement compDef = this.getComponentDefine();
		if(compDef!=null){
			PropertyItem item = compDef.getPropertyItem(name);
			if(item!=null){
				item.setValue(value);
			}
		}
		PropertyItem item = this.getPropertyItem(name);
		if(item!=null){
			item.setValue(value);
		}
		
		this.setCombPropertyValue("style",name,value);
	}
	
	/**
	 * Rebuilds the composite string. Every entry with a different key is kept in order, entries
	 * without ":" are dropped, and the new pair is appended unless the value is null or empty,
	 * which removes the key. For example, "color:red;width:10px" with color=blue gives
	 * "width:10px;color:blue;".
	 */
	public void setCombPropertyValue(String pro,String name,String value){
		String style = this.getProperyValue(pro);
		StringBuffer sb = new StringBuffer();
		if(style!=null && !style.equals("")){
			String[] items = style.split(";");
			for(String item:items){
				//解析每个部分
				String[] t = item.split(":", 2);
				if(t.length==2){
					String key = t[0].trim();
					if(!key.equalsIgnoreCase(transPropName(name))){
						sb.append(item+";");
					}
				}
			}
		}
		if(value!=null && !value.equals("")){
			sb.append(transPropName(name)).append(":").append(value)
			.append(";");
		}
		// Written through setPropertyValue, so component hooks, change detection and dirty marking
		// all apply.
		this.setPropertyValue(pro, sb.toString());
	}
	
	/**
	 * Returns "" for a missing property or key.
	 */
	public String getCombPropertyValue(String pro,String name){
		String style = this.getProperyValue(pro);
		if(style==null || style.equals("")){
			return "";
		}
		String[] items = style.split(";");
		for(String item:items){
			String[] t = item.split(":", 2);
			if(t.length==2){
				String key = t[0].trim();
				String value = t[1].trim();
				if(key.equalsIgnoreCase(transPropName(name))){
					return value;
				}
			}
		}
		return "";
	}
	
	/**
	 * Tests this element and every ancestor by name, so each one needs a name or a config element.
	 */
	public boolean isInLayout(){
		XuiElement tmp = this;
		while(tmp!=null){
			if(tmp.getName().equals("layout")){
				return true;
			}
			tmp = tmp.getParentElement();
		}
		return false;
	}
	
	/**
	 * Checks only the direct parent, either by the name "toolbars" or by the config base-class
	 * "toolbar".
	 */
	public boolean isInToolBar(){
		if(this!=null&&this.getParentElement()!=null){
			if(this.getParentElement().getName().equals("toolbars")){
				return true;
			}
			if(this.getParentElement().getConfigElement()!=null&&"toolbar".equals(this.getParentElement().getConfigElement().attributeValue("base-class"))){
				return true;
			}
		}
		return false;
	}
	/**
	 * Walks this element and every ancestor by config base-class; each needs a config element.
	 */
	public boolean isContainInToolBar(){
		XuiElement parent = this;
		while(parent!=null){
			if("toolbar".equals(parent.getConfigElement().attributeValue("base-class"))){
				return true;
			}
			parent = parent.getParentElement();
		}
		return false;
	}
	
	public boolean isControl(){
		String displayClass = this.getComponentType();
		// By operator precedence this reads as (none of the three types) OR (named
		// "controlLabel"). So only "view", "formControl" and "toolbar" count, and an element named
		// controlLabel never does.
		if(!"view".equals(displayClass)&&!"formControl".equals(displayClass)&&!"toolbar".equals(displayClass)||"controlLabel".equals(getName())){
			return false;
		}
		return true;
	}
	public boolean isHtml(){
		String displayClass = this.getComponentType();
		if(!"html".equals(displayClass)&&!"layout-container".equals(displayClass)){
			return false;
		}
		return true;
	}
	
	/**
	 * Recurses through the flattened children. An id-ref equal to oldId becomes newId, and one
	 * prefixed by oldId and "." keeps its suffix: with oldId "data1" and newId "data2",
	 * "data1.name" becomes "data2.name". Updates go through the data model's setPropertyValue.
	 */
	public void updateChildIdRef(String oldId, String newId) {
		List<XuiElement> children = getChildren();
		for(XuiElement child:children){
			for(PropertyItem item:child.getPropertyList()){
				if(item.isIdRef()){
					String idRef = item.getValue();
					if(idRef!=null){
						if(idRef.equals(oldId)){
							XuiElement element = (XuiElement)child;
							element.getXuiDataModel().setPropertyValue(element, item.getName(), newId);
							item.updateCellEditorValue();
						}else if(idRef.startsWith(oldId+".")){
							//部分更新
							String newRef = newId + idRef.substring(idRef.indexOf("."));
							XuiElement element = (XuiElement)child;
							element.getXuiDataModel().setPropertyValue(element, item.getName(), newRef);
							item.updateCellEditorValue();
						}
					}
					
				}
			}
			// Event values that contain "\"operation\"" have every quoted oldId prefix replaced
			// ("\"data1." becomes "\"data2."). The new value goes to both the event item and the
			// DOM attribute.
			for (EventItem eventItem : child.getEventItemList()) {
				String value = eventItem.getValue();
				if (value != null && value.contains("\"operation\"")) {
					value = value.replace("\"" + oldId+".", "\""+newId + ".");
					eventItem.setValue(value);
					eventItem.updateCellEditorValue();
					//保存下属性控件中，方便刷新。
					child.getOriginElement().setAttribute(eventItem.getName(),
							value);
				}
			}
			child.updateChildIdRef(oldId, newId);
		}
	}
	
	private void notifyAfterSetProperty(String propertyName, String value) {
		// getComponent may create the component on this call.
		IComponent component = getComponent();
		if (component != null) {
			component.afterSetProperty(propertyName, value);
		}
	}
	
	public boolean setPropertyValue(String name,String value){
		// Returns false without changes when the new value equals the current one, by reference or
		// by equals. Writing "" to an absent attribute, which reads as "", therefore does nothing.
		String oldValue = this.getProperyValue(name);
		if(oldValue==value || (oldValue!=null && oldValue.equals(value))){
			return false;
		}
		//如果设计器组件 不接受属性设置，那么返回。
		IComponent component = getComponent();
		// The component's beforeSetProperty may veto the write before anything changes.
		if(component!=null && !component.beforeSetProperty(name,value) ){
			LogUtil.debug("属性设置前被接管，返回false。");
			return false;
		}
		//修改id时同步更新对它的引用
		if(name.equals("xid")){		
			XuiDataModel dm = getXuiDataModel();
			//如果id重复，不允许修改
			if(dm.existId(value)){
				ConsoleView.println("错误提示:id:"+value+"已经存在！");
				return false;
			}
			String oldId = oldValue;
			dm.updateIdRef(oldId, value);
			//父元素为cellLayout时同步更新布局数据中的id
			if(this.getParentElement()!=null && "$UI/system/components/callavel/cellLayout/cellLayout".equals(this.getParentElement().getName())){
				String xid = this.getParentElement().getProperyValue("layout-data");
				if(xid!=null){
					// Only the quoted form of the old id is replaced, so longer ids that merely
					// contain it are left alone.
					xid = xid.replaceAll("\""+oldValue+"\"", "\""+value+"\"");
					this.getParentElement().setPropertyValue("layout-data", xid);
				}
			}
			// getId still returns the old id here, because elementId is assigned only after this
			// block, so the query finds places that still reference the old id. The leading "//"
			// searches the whole document, not just the parent.
			if(this.isControl()||"view".equals(this.getComponentType())){	
				String id = this.getId();
				List<org.w3c.dom.Element>places = XPathUtil.selectNodes(this.getOriginElement().getParentNode(), "//*[local-name()='place' and (@control='"+id+"' or @control-label='"+id+"')]");
				for(org.w3c.dom.Element place:places){
					if(place.hasAttribute("control")){
						//如果控件加到布局里的时候，需要修改控件id
						XuiElement xuiElement = (XuiElement)place.getUserData("owerXuiElement");
						if("$UI/system/components/callavel/cellLayout/cellLayout".equals(xuiElement.getParentElement().getName())){
							String xid = xuiElement.getParentElement().getProperyValue("layout-data");
							if(xid!=null){
								xid = xid.replaceAll("\""+oldValue+"\"", "\""+value+"\"");
								xuiElement.getParentElement().setPropertyValue("layout-data", xid);
							}
						}
						this.getXuiDataModel().setPropertyValue((XuiElement)place.getUserData("owerXuiElement"), "control", value);
					}else if(place.hasAttribute("control-label")){
						this.getXuiDataModel().setPropertyValue((XuiElement)place.getUserData("owerXuiElement"), "control-label", value);
					}
				}
			}
			elementId = value;
		}
		PropertyItem item = this.getPropertyItem(name);
		String writeTo = null;
		if(item!=null){
			// A virtual item lives only in the item: there is no DOM write and no dirty flag.
			if(item.isVirtual()){
				item.setValue(value);
				notifyAfterSetProperty(name, value);
				return true;
			}
			String path = item.getPath(); 
			// A path other than "@" plus the item's own name is written through setPathProperty. A
			// path such as "@label" for item "label" falls through to the plain attribute write
			// below. Otherwise setPathProperty would call back into this method with the same name
			// without end.
			if(path!=null && !path.equals("") && !item.getName().equalsIgnoreCase(path.substring(1))){
				item.setValue(value);
				setPathProperty(name, path, value);
				notifyAfterSetProperty(name, value);
				return true;
			}
			writeTo = item.getWriteTo();
		}
		// Style and writeTo items are stored as one key inside a composite property instead of as
		// their own attribute.
		if(this.isStyleProp(name)){
			this.setCssStyle(name, value);
			notifyAfterSetProperty(name, value);
			return true;
		}
		else if(writeTo!=null){
			this.setCombPropertyValue(writeTo, name, value);
			if(item!=null){
				item.setValue(value);
			}
			notifyAfterSetProperty(name, value);
			return true;
		}
		
		
		if(name.equals("style")){
			notifyAfterSetProperty(name, value);
		}

		// Keeps the cached display name in step when a display property changes.
		if(this.isDisplayProperty(name)){
			this.displayName = value;
		}
		// A non-empty value is written as an attribute, and an empty or null one removes the
		// attribute. Both paths mark the model dirty, update the item cache and notify the
		// component.
		if(value!=null && !value.equals("")){
			//id是属性，需要作为属性保存
			if(originElement.getAttributeNode(transPropName(name))!=null){	
				originElement.setAttribute(transPropName(name), value);
				xuiDataModel.setDirty(true);
			}else {
				if(value!=null && !value.equals("")){
					// For an item with a namespace URI, the attribute name gets the item's prefix,
					// as in "p:name", and the namespace is registered on the model. An existing
					// attribute is simply overwritten.
					if(item!=null &&item.getNamespaceUri()!=null && !item.getNamespaceUri().equals("")){
						xuiDataModel.addNameSpace(item.getNamespace(),item.getNamespaceUri());
						name = item.getNamespace()+":"+transPropName(name);
					} 	 					
					Attr attribute = originElement.getOwnerDocument().createAttribute(transPropName(name));
					attribute.setValue(value);
					originElement.setAttributeNode(attribute);	
					//现在需要 同设计器中的元素做一致性控制
					originElement.setAttribute(transPropName(name),value);
					xuiDataModel.setDirty(true);	
				}

					
			}		
			
			if(item!=null){
				item.setValue(value);
				
			}
			notifyAfterSetProperty(name, value);
			return true;
		}else{
			originElement.removeAttribute(transPropName(name));
			xuiDataModel.setDirty(true);	
			if(item!=null){
				item.setValue(value);
			}
			notifyAfterSetProperty(name, value);
			return true;
		}
	}
	
	public boolean isStyleProp(String name){
		PropertyItem item = this.getPropertyItem(name);
		if(item==null){
			return false;
		}else{
			return item.isStyleProp();
		}
	}
	
	
	private boolean setPathProperty(String name, String path, String value) {
		String[] items = path.split("/");
		XuiElement parent = this;
		for(String item:items){
			if(item.startsWith("@")){
				parent.setPropertyValue(item.substring(1), value);
				return true;
			}else if("text()".equals(item)){
				W3cDocumentHelper.setFullText(parent.getOriginElement(), value, true);
				return true;
			}else{
				XuiElement tmp = parent;
				if(tmp==null){
					tmp = this;
				}
				int pos = item.indexOf(":");
				String localName = item;
				if(pos!=-1){
					localName = item.substring(pos+1);
				}
				parent = parent.getChildByTagName(localName);
				if(parent==null){
					parent = this.xuiDataModel.addElement(item,tmp,null);
				}
			}
			
		}
		return true;
		
	}


	protected String getValueByPath(String name, String path, boolean styleProp){
		String result = null;
		int pos = path.indexOf(" or ");
		if(pos!=-1){
			String p1 = path.substring(0,pos);
			String p2 = path.substring(pos+4);	
			result = this.getPathValue(this.originElement,name, p1, styleProp);
			if(result==null){
				result = this.getPathValue(originElement,name, p2, styleProp);
			}
		}else{
			if(path.trim().startsWith("@")){
				result = this.getOriginElement().getAttribute(path.substring(1));
			}else{
				result = this.getPathValue(originElement,name, path, styleProp);
			}
		}
		if(result!=null){
			result = result.replace("&lt;", "<").replace("&gt;", ">");
		}
		return result;
	}
	
	private String getPathValue(Element e,String name, String path, boolean styleProp) {
		if("text()".equals(path)){
			return W3cDocumentHelper.getFullText(e);
		}else if("tagName()".equals(path)){
			return e.getTagName();
		}
		String[] items = path.split("/");
		Element parent = e;
		for(String item:items){
			if(item.startsWith("@")){
				String attrName = item.substring(1);
				if(styleProp){
					return this.getCssStyle(parent.getAttribute("style"), attrName);
				}
				return parent.getAttribute(attrName);
			}else if("text()".equals(item)){
				return W3cDocumentHelper.getFullText(parent);
			}else if("tagName()".equals(item)){
				return parent.getTagName();
			}else{
				String localName = item;
				int pos = item.indexOf(":");
				if(pos!=-1){
					localName = item.substring(pos+1);
				}
				parent = W3cDocumentHelper.getFirstChildXmlElementByTag(parent, localName);
				if(parent!=null){
					XuiElement xuiE = (XuiElement )parent.getUserData("owerXuiElement");
					if(xuiE!=null){
						parent = xuiE.getOriginElement();
					}
				}
				if(parent==null){
					return null;
				}
			}
		}
		return W3cDocumentHelper.getFullText(e);
	}

	/**
	 * A lighter write with a namespace URI. The component can still veto it, but there is no
	 * unchanged-value check, no xid handling, no item cache update, no dirty flag and no after-set
	 * notification.
	 */
	public void setPropertyValue(String namespaceUri,String name,String value){
		//如果设计器组件 不接受属性设置，那么返回。
		IComponent component = this.getComponent();
		if(component!=null && !component.beforeSetProperty(name,value)){
			//设置了属性，但是设计器组件还是可以接管属性设置处理
			LogUtil.debug("属性设置前被接管，返回false。");
			return;
		}
		if(isStyleProp(name)){
			this.setCssStyle(name, value);
			return ;
		}
		if(this.isDisplayProperty(name)){
			this.displayName = value;
		}
		if(value!=null && !value.equals("")){
			//id是属性，需要作为属性保存
			if(originElement.getAttributeNode(transPropName(name))!=null){
				//已存在，直接设置
				originElement.setAttributeNS(namespaceUri,transPropName(name), value);
			}else {
				//不存在，
				if(value!=null && !value.equals("")){
					Attr attribute = originElement.getOwnerDocument().createAttributeNS(namespaceUri,transPropName(name));
					attribute.setValue(value);
					originElement.setAttributeNode(attribute);
					PropertyItem item = this.getPropertyItem(name);
					if(item!=null &&item.getNamespaceUri()!=null && !item.getNamespaceUri().equals("")){
						xuiDataModel.addNameSpace(item.getNamespace(),item.getNamespaceUri());
					}
				}
			}
		}else{
			originElement.removeAttribute(transPropName(name));		
		}
	}
	
	/**
	 * Keeps the part after the first "|": "ns|width" gives "width", and a name without "|" passes
	 * through.
	 */
	public String transPropName(String name){
		int pos = name.indexOf("|");
		if(pos!=-1){
			return name.substring(pos+1);
		}else{
			return name;
		}
	}
	
	/**
	 * Raw children only: dir entries are compared by their own name and their contents are not
	 * searched, unlike getChildListByName.
	 */
	public XuiElement getChildByName(String name){
		for(XuiElement child:children){
			if(name.equals(child.getName())){
				return child;
			}
		}
		return null;
	}
	
	/**
	 * A null tagName matches any tag. DOM getAttributeNS gives "" for a missing attribute, so
	 * searching for the value "" also matches children that lack it.
	 */
	public XuiElement getChildByAttr(String tagName,String namespaceUr,String name,String value){
		for(XuiElement child:children){
			Element originE = child.originElement;
			if(tagName!=null && !tagName.equals(W3cDocumentHelper.getLocalName(originE))){
				continue;
			}
			
			String v = originE.getAttributeNS(namespaceUr, name);
			if(v!=null && v.equals(value)){
				return child;
			}
		}
		return null;
	}
	
	public XuiElement getChildByAttr(String namespaceUr,String name,String value){
		for(XuiElement child:children){
			String v = child.originElement.getAttributeNS(namespaceUr, name) ;
			if(v!=null && v.equals(value)){
				return child;
			}
		}
		return null;
	}
	
	public List<XuiElement> getChildListByName(String name){
		List<XuiElement> children = this.getChildren();
		List<XuiElement> result = new ArrayList<XuiElement>();
		for(XuiElement child:children){
			if(name.equals(child.getName())){
				result.add(child);
			}
		}
		return result;
	}
	
	public List<XuiElement> getChildListByTagName(String name){
		List<XuiElement> children = this.getChildren();
		List<XuiElement> result = new ArrayList<XuiElement>();
		for(XuiElement child:children){
			String n = W3cDocumentHelper.getLocalName(child.getOriginElement());
			if(name.equals(n)){
				result.add(child);
			}
		}
		return result;
	}


	public String toXml() {
		// Always an empty string; no serialisation happens here.
		return "";
	}

	/**
	 * Does not set the child's parent, since setParentElement calls this after setting it. Neither
	 * overload touches the DOM.
	 */
	public void addChild(XuiElement xuiElement){
		children.add(xuiElement);
	}
	
	public void addChild(int pos,XuiElement xuiElement){
		// Sets the parent field directly instead of calling setParentElement, which would append
		// the child a second time.
		xuiElement.parentElement = this;
		children.add(pos,xuiElement);
	}

	/**
	 * Removes the child from both the list and this element's DOM node.
	 */
	public void removeChild(XuiElement xuiElement){
		this.children.remove(xuiElement);
		this.originElement.removeChild(xuiElement.getOriginElement());
	}

	/**
	 * Searches flattened children; getChildBySrcTagName below searches the raw list.
	 */
	public XuiElement getChildByTagName(String tagName) {
		
		List<XuiElement> children = getChildren();
		for(XuiElement child:children){
			String ltn = W3cDocumentHelper.getLocalName(child.getOriginElement());
			if(ltn.equals(tagName)){
				return child;
			}
		}
		return null;
	}
	
	public XuiElement getChildBySrcTagName(String tagName){
		
		for(XuiElement child:children){
			String ltn = W3cDocumentHelper.getLocalName(child.getOriginElement());
			if(ltn.equals(tagName)){
				return child;
			}
		}
		return null;
	}

	public void removeChildren(String localTagName) {
		// The iterator's own remove is used so that entries can be dropped during the loop; each
		// match leaves both the list and the DOM.
		Iterator<XuiElement> it = children.iterator();
		while(it.hasNext()){
			XuiElement child = it.next();
			if(localTagName.equals(child.getOriginalLocalTagName())){
				it.remove();
				Element e = child.getOriginElement();
				this.originElement.removeChild(e);
			}
		}
		
	}



	public void removeChild(String localTag,String matchAttr,String matchValue) {
		// Removes only the first child with this tag whose attribute equals matchValue; a missing
		// attribute reads as "".
		Iterator<XuiElement> it = children.iterator();
		while(it.hasNext()){
			XuiElement child = it.next();
			if(localTag.equals(child.getOriginalLocalTagName())){
				Element e = child.getOriginElement();
				String value = e.getAttribute(matchAttr);
				if(value !=null && value.equals(matchValue)){
					this.originElement.removeChild(e);
					it.remove();
					break;
				}
				
			}
		}
		
	}
	
	public void removeChildren(String localTag,String matchAttr,String[] matchValues){
		// Unlike the single-value variant, keeps going and removes every matching child.
		Iterator<XuiElement> it = children.iterator();
		while(it.hasNext()){
			XuiElement child = it.next();
			if(localTag.equals(child.getOriginalLocalTagName())){
				Element e = child.getOriginElement();
				String value = e.getAttribute(matchAttr);
				if(value !=null && CommonFun.contains(matchValues, value, false)){
					this.originElement.removeChild(e);
					it.remove();					
				}
				
			}
		}
	}


	public void removeAllChildren() {
		// Detaches every raw child, dir entries included, from both the list and the DOM; the
		// removed wrappers are not disposed.
		Iterator<XuiElement> it = children.iterator();
		while(it.hasNext()){
			XuiElement child = it.next();
			
			Element e = child.getOriginElement();
			
			this.originElement.removeChild(e);
			it.remove();
		}
		
	}
	
	public String getOriginalTagName(){
		return originElement.getNodeName();
	}
	
	public String getOriginalLocalTagName(){
		return W3cDocumentHelper.getLocalName(originElement);
	}

	public void setText(String text) {
		
		W3cDocumentHelper.setFullText(this.originElement, text, true);
	}

	@Override
	public String toString() {
		if(originElement!=null){
			return originElement.toString();
		}
		return super.toString()+"=="+name;
	}

	public IDataModel getDataModel() {
		return xuiDataModel;
	}


	public void setDataModel(IDataModel dataModel) {
		// Any data model that is not an XuiDataModel fails the cast.
		xuiDataModel = (XuiDataModel)dataModel;
	}


	/**
	 * Places moveE directly before toE in both the DOM and the child list, so both must share one
	 * DOM parent. toE's list index is read after moveE is removed, so the insertion lands in front
	 * of it: in [a,b,c], moving c before a gives [c,a,b]. A null toE does nothing.
	 */
	public void moveChild(XuiElement moveE, XuiElement toE) {
		if(toE==null){
			return;
		}
		Element mo = moveE.getOriginElement();
		Element to = toE.getOriginElement();
		Element parent = (Element)mo.getParentNode();
		parent.removeChild(mo);
		parent.insertBefore(mo, to);
		this.children.remove(moveE);
		int pos = this.children.indexOf(toE);
		this.children.add(pos, moveE);
		
		
	}

	/**
	 * Disposes items, events and children recursively and detaches the component. Clearing the DOM
	 * user data means the DOM no longer leads back to this wrapper. All collections and the DOM
	 * and model references become null, so the wrapper cannot be used afterwards.
	 */
	public void dispose() {
		
		//先垃圾处理属性菜单
		for(PropertyItem prop:propertyList){
			prop.dispose();
		}
		//垃圾处理事件控件
		for(EventItem eItem:eventItemList){
			eItem.dispose();
		}
		//垃圾处理子节点
		for(XuiElement child:children){
			child.dispose();
		}
		//设置操作对象的垃圾处理
		if(component!=null){
			component.setXuiElement(null);
			component.setDesigner(null);
			component = null;
		}
		//垃圾处理元数据节点映射处理
		originElement.setUserData("componentConfig", null, null);
		originElement.setUserData("owerXuiElement", null, null);
		originElement = null;
		//引用类的销毁
		xuiDataModel = null;
		//数组的垃圾处理
		children = null;
		propertyList = null;
		eventItemList = null;
	}


	
}
