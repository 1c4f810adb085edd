/*
 * Keeps a caller component's label and icon-class defaults in step with the operation it points
 * at. The operation is looked up by owner id and name, first among the owner's added operation
 * children and then in the owner's config definition. The found values become property defaults,
 * are pushed to the cell editors, and are sent to the design view through a JS call. A change to
 * the "operation" property runs this again and refreshes the tree.
 */
package com.callavel.studio.ui.editors.xui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

public class OperationCallerComponent extends BaseComponent {
	
	/**
	 * Only a change to "operation" matters here; the tree node refreshed is the parent of this
	 * element.
	 */
	@Override
	public void afterSetProperty(String name, String value) {
		if(name.equals("operation")){
			this.applyOperationDefaults(true);
			if(getXuiElement() != null)
				getDesigner().getEditorPart().getTreePanel().getTreeViewer().refresh(getXuiElement().getParentElement());
		}
	}
	
	/**
	 * 从定义的operation获取设置标签和图标样式
	 * @param updateProperty
	 */
	private void applyOperationDefaults(boolean updateProperty) {
		// Both start empty, so an operation that cannot be found resets the label and icon
		// defaults to empty.
		String label = "";
		String iconClass = "";
		XuiElement ele = getXuiElement();
		if(ele != null){
			PropertyItem itemOwner = ele.getPropertyItem("operation-owner");
			PropertyItem itemOperation = ele.getPropertyItem("operation");
			if(itemOwner != null && itemOperation != null){
				String owner = itemOwner.getValue(), operation = itemOperation.getValue();
				if(owner != null && !owner.equals("") && operation != null && !operation.equals("")){
					XuiElement eleOwner = ele.getXuiDataModel().findElementById(owner);
					if(eleOwner != null){
						//1.先在operations查找
						XuiElement eleOperations = eleOwner.getChildByTagName("operations");
						// Operations already added under the owner come first; the config
						// definition is read only when no label was found there.
						if(eleOperations != null)
							for(XuiElement o : eleOperations.getChildren())
								if(o.getName().equals("operation") && operation.equals(o.getProperyValue("name"))){
									label = o.getProperyValue("label");
									iconClass = o.getProperyValue("icon-class");
									break;
								}
						//2.再在定义里查找
						if(label == null || label.equals("")){
							// A definition matched here also replaces the icon-class, even if the
							// first lookup found one.
							Element e = (Element) eleOwner.getConfigElement().element("operations");
							if(e != null)
								for(Object o : e.elements("operation"))
									if(operation.equals(((Element)o).attributeValue("name"))){
										label = ((Element)o).attributeValue("label");
										iconClass = ((Element)o).attributeValue("icon-class");
										break;		
									}
						}
					}
				}
			}
		}
		// The map carries the design id plus the effective label and icon-class, as returned by
		// getValue after the new defaults are set.
		Map<String, Object> propMap = new HashMap<String, Object>();
		PropertyItem itemLabel = ele.getPropertyItem("label");
		if(itemLabel != null){
			// Clearing the stored value makes getValue fall back to the new default; otherwise an
			// old explicit label would hide it.
			if(updateProperty && label != null && !label.equals(""))
				itemLabel.setValue("");//如果有默认值，导致设置定义后无效，所以在这儿恢复
			// The default is set even when empty, so a missing definition clears a stale default.
			itemLabel.setDefaultValue(label);
			itemLabel.updateCellEditorValue();
			propMap.put("label", itemLabel.getValue());
		}
		PropertyItem itemIconClass = ele.getPropertyItem("icon-class");
		if(itemIconClass != null){
			if(updateProperty && iconClass != null && !iconClass.equals(""))
				ele.setPropertyValue("icon-class", "");//如果有默认值，导致设置定义后无效，所以在这儿恢复
			itemIconClass.setDefaultValue(iconClass);
			itemIconClass.updateCellEditorValue();
			propMap.put("icon-class", itemIconClass.getValue());
		}
		propMap.put("id", ele.getDesignId());
		getDesigner().executeJSMethod("2", "setOperationProp", propMap);		
	}

	/**
	 * Passes false so values the user already set are kept when the element is first created.
	 */
	@Override
	public void afterCreate(XuiElement element){
		applyOperationDefaults(false);
	}

}
