/*
 * Describes one property of a designer element: its metadata, flags, its value and how that value
 * is resolved, and links to a cell editor and to child properties. The effective value comes from
 * getValue, which prefers a fixed value for virtual properties, then the stored value, then the
 * default. The default may itself be supplied by the owning component. The enabled flag and editor
 * values spread down the child tree, and setCellEditor copies the current state into a newly
 * attached editor. dispose breaks these links.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.xui.propeditor.IPropertyCellEditor;
import com.callavel.studio.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 组件属性
 */
public class PropertyItem {
	/**
	 * May carry a prefix before "|"; getRealPropName strips it.
	 */
	private String name;	//属性名称
	private String text;
	private String dataType;
	private String displayName;	//显示名称
	private String editorParameter;
	private String groupName;	//属性分组名称	
	private boolean required;	//是否必需
	private boolean readonly;	//是否只读
	private boolean enabled = true;	//是否可用
	private boolean styleProp;		//是否style属性
	private boolean visible = true;	//是否显示		  
	/**
	 * Together with a non-empty fixedValue, makes getValue ignore the stored value.
	 */
	private boolean virtual = false;		//是否为虚拟属性
	private boolean idRef = false;			//是否idReference
	private String writeTo;  //修改时,写到的属性
	private String dependOn;
	
	private boolean nameProp = false;
	private boolean uniqueInGlobal = false;
	private boolean uniqueInParent = false;
	private boolean expr = false;	//是否绑定表达式
	private boolean emptyAllowed = true;
	private boolean dataRef = false;//是否数据引用
	private String enumValue = null;	//枚举值
	private String refType = null;
	private String refContext = null;
	private String checkupCondition = null;//验证条件
	
	private String editorExtendData;
	
	/**
	 * Uses this spelling as it stands; it reads and writes editorExtendData.
	 */
	public String getEditorExtendEata() {
		return editorExtendData;
	}

	public void setEditorExtendEata(String editorExtendData) {
		this.editorExtendData = editorExtendData;
	}

	//父属性
	private PropertyItem parentProperty;
	//单元编辑器
	private IPropertyCellEditor cellEditor;
	/**
	 * Per-item map for arbitrary data keyed by id; a repeated id replaces the earlier entry.
	 */
	private Map<String,Object> userData = new HashMap<String,Object>();
	private String enabledCondition;
	
	/**
	 * Returns the raw stored value, which may be null or empty, without the fixed-value or default
	 * fallback that getValue applies.
	 */
	public String getOriginalValue(){
		return this.value;
	}
	
	public String getEnabledCondition() {
		return enabledCondition;
	}

	public void setEnabledCondition(String enabledCondition) {
		this.enabledCondition = enabledCondition;
	}

	//子属性
	private List<PropertyItem> childList = new ArrayList<PropertyItem>();
	
	//默认值
	private String defaultValue = "";
	//固定值.当使用时, 属性值采用它
	private String fixedValue = "";
	//列表类型编辑器
	private Element listEditorConfig;
	//如果是弹出式编辑器的话,采用本机制
	private Element dlgEditorConfig;
	
	/**
	 * Owner element; getDefaultValue and getOwnerElementBasePath need it to be set.
	 */
	private IDesignerElement owerElement;
	//属性值
	private String value;		
	//属性值的命名空间
	private String namespace;	
	//属性值的命名空间URI
	private String namespaceUri;	
	//属性路径
	private String path;		
	//属性值类型 
	private String type;		
	
	public boolean isName() {
		return nameProp;
	}
	
	public void setIsName(boolean name) {
		this.nameProp = name;
	}
	
	public boolean isUniqueInGlobal() {
		return uniqueInGlobal;
	}

	public void setUniqueInGlobal(boolean uniqueInGlobal) {
		this.uniqueInGlobal = uniqueInGlobal;
	}

	public boolean isUniqueInParent() {
		return uniqueInParent;
	}

	public void setUniqueInParent(boolean uniqueInParent) {
		this.uniqueInParent = uniqueInParent;
	}

	public boolean isExpr() {
		return expr;
	}

	public void setIsExpr(boolean expr) {
		this.expr = expr;
	}
	
	public boolean allowEmpty() {
		return emptyAllowed;
	}

	public void setAllowEmpty(boolean emptyAllowed) {
		this.emptyAllowed = emptyAllowed;
	}

	public boolean isDataRef() {
		return dataRef;
	}

	public void setDataRef(boolean dataRef) {
		this.dataRef = dataRef;
	}

	public String getEnumValue() {
		return enumValue;
	}

	public void setEnumValue(String enumValue) {
		this.enumValue = enumValue;
	}

	public String getRefType() {
		return refType;
	}

	public void setRefType(String refType) {
		this.refType = refType;
	}

	public String getRefContext() {
		return refContext;
	}

	public void setRefContext(String refContext) {
		this.refContext = refContext;
	}

	public String getCheckupCondition() {
		return checkupCondition;
	}

	public void setCheckupCondition(String checkupCondition) {
		this.checkupCondition = checkupCondition;
	}

	public String getDependOn() {
		return dependOn;
	}

	public void setDependOn(String dependOn) {
		this.dependOn = dependOn;
	}

	public String getWriteTo() {
		return writeTo;
	}

	public void setWriteTo(String writeTo) {
		this.writeTo = writeTo;
	}

	public boolean isIdRef() {
		return idRef;
	}

	public void setIdRef(boolean idRef) {
		this.idRef = idRef;
	}

	public String getEditorParameter() {
		return editorParameter;
	}

	public void setEditorParameter(String editorParameter) {
		this.editorParameter = editorParameter;
	}

	/**
	 * The marker ":getPropDefaultValue" hands the lookup to the owner's component, by property
	 * name; this cast requires the owner to be an XuiElement.
	 */
	public String getDefaultValue() {
		String value = this.defaultValue;
		if(value!=null && value.equals(":getPropDefaultValue"))
			value = ((XuiElement)getOwerElement()).getComponent().getPropDefalutValue(this.getName());
		return value;
	}

	public void setDefaultValue(String defaultValue) {
		// Null is stored as "", so getDefaultValue returns null only when the owner's component
		// lookup does.
		this.defaultValue = defaultValue==null?"":defaultValue;
	}

	public boolean isVirtual() {
		return virtual;
	}

	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}
	
	/**
	 * Only the first "|" counts, so "a|b|c" gives "b|c", and a name without one is returned whole.
	 */
	public String getRealPropName() {
		int idx = name.indexOf("|");
		if (idx != -1){
			return name.substring(idx + 1);
		} else
			return name;
	}

	public String getFixedValue() {
		return fixedValue;
	}

	public void setFixedValue(String fixedValue) {
		this.fixedValue = fixedValue;
	}

	
	
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isStyleProp() {
		return styleProp;
	}

	/**
	 * Cascades to the editor and then recursively to every child, so a whole property subtree is
	 * switched at once.
	 */
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
		if (cellEditor != null){
			cellEditor.setEnabled(enabled);
		}
		for (PropertyItem item : this.getChildList()){
			item.setEnabled(enabled);
		}
	}
	
	public boolean isEnabled(){
		return enabled;
	}
	public void setStyleProp(boolean styleProp) {
		this.styleProp = styleProp;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isReadonly() {
		return readonly;
	}

	/**
	 * Unlike setEnabled, this is not passed on to child properties.
	 */
	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
		if (cellEditor != null){
			cellEditor.setReadOnly(this.readonly);
		}
	}

	/**
	 * setValue and setDefaultValue do not touch the editor, so this must be called afterwards to
	 * show the new effective value, children included.
	 */
	public void updateCellEditorValue(){
		if (cellEditor != null){
			cellEditor.setValue(getValue());
		}
		for (PropertyItem item : childList){
			item.updateCellEditorValue();
		}
	}
	
	public String getNamespaceUri() {
		return namespaceUri;
	}

	public void setNamespaceUri(String namespaceUri) {
		this.namespaceUri = namespaceUri;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * Example: a non-virtual item with value "" and default "Save" returns "Save"; once the value
	 * is "Open" it returns "Open".
	 */
	public String getValue() {
		if (virtual && fixedValue != null && !fixedValue.equals("")){
			return fixedValue;
		}
		return (!CommonUtil.isEmpty(value) ) ? value : getDefaultValue();
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Element getListEditorConfig() {
		return listEditorConfig;
	}

	public String getOwnerElementBasePath() {
		// Throws if no owner has been set.
		return owerElement.getBasePath();
	}
	public void setListEditorConfig(Element listEditorConfig) {
		this.listEditorConfig = listEditorConfig;
	}

	public Element getDlgEditorConfig() {
		return dlgEditorConfig;
	}

	/**
	 * Reads the class-name attribute of the dialog-page child in the dialog config; gives null
	 * when the config or the attribute is absent.
	 */
	public String getDialogPageClassName() {
		if(dlgEditorConfig!=null){
			Attribute a = (Attribute)dlgEditorConfig.selectSingleNode("dialog-page/@" + "class-name");
			if(a!=null){
				return a.getValue();
			}
		}
		return null;
	}	
	
	public String getDialogPageStrategy() {
		if(dlgEditorConfig!=null){
			Attribute a = (Attribute)dlgEditorConfig.selectSingleNode("dialog-page/@" + "strategy");
			if(a!=null){
				return a.getValue();
			}
		}
		return null;
	}

	
	/**
	 * The attribute name is supplied by the caller and read from the dynamic-data child of the
	 * dialog config.
	 */
	public String getDialogDynData(String name) {
		if(dlgEditorConfig!=null){
			Attribute a = (Attribute)dlgEditorConfig.selectSingleNode("dynamic-data/@" + name);
			if(a!=null){
				return a.getValue();
			}
		}
		return null;
	}
	
	public void setDlgEditorConfig(Element dlgEditorConfig) {
		this.dlgEditorConfig = dlgEditorConfig;
	}
	
	

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public IDesignerElement getOwerElement() {
		return owerElement;
	}

	public void setOwerElement(IDesignerElement owerElement) {
		this.owerElement = owerElement;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	
	@Override
	public String toString(){
		// Shows the raw stored value, not the resolved one.
		return name + "=" + value;
	}

	public PropertyItem getParentProperty() {
		return parentProperty;
	}

	public void setParentProperty(PropertyItem parentProperty) {
		this.parentProperty = parentProperty;
	}

	public List<PropertyItem> getChildList() {
		return childList;
	}

	/**
	 * Unlike addChild, this does not set the children's parent reference.
	 */
	public void setChildList(List<PropertyItem> childList) {
		this.childList = childList;
	}
	
	/**
	 * Sets the back-reference before adding, so the child can reach its parent.
	 */
	public void addChild(PropertyItem pi){
		pi.setParentProperty(this);
		this.childList.add(pi);
	}

	/**
	 * A newly attached editor gets this item's current read-only, enabled and data-type state, and
	 * a reference to the item.
	 */
	public void setCellEditor(IPropertyCellEditor cellEditor) {
		this.cellEditor = cellEditor;
		if (cellEditor != null){
			cellEditor.setReadOnly(this.isReadonly());
			cellEditor.setEnabled(this.enabled);
			cellEditor.setDataType(this.getDataType());
			cellEditor.setPropData(this);
		}
	}

	public IPropertyCellEditor getCellEditor() {
		return cellEditor;
	}
	
	public void setUserData(String id,Object data){
		this.userData.put(id, data);
	}
	
	public Object getUserData(String id){
		return this.userData.get(id);
	}
	
	/**
	 * Disposes children first, then drops the list; after this, getChildList returns null and the
	 * item should not be used again.
	 */
	public void dispose(){
		this.cellEditor = null;
		this.parentProperty = null;
		this.listEditorConfig = null;
		this.dlgEditorConfig = null;
		for (PropertyItem item : this.childList){
			item.dispose();
		}
		this.childList = null;
		this.owerElement = null;
	}
	
}
