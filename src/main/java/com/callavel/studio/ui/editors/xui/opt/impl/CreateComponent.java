/*
 * Creates a component through the design panel from a parameter map and remembers its design id so
 * undo can remove it. The first successful execute registers the new id and its parent's id, and
 * stores the element's XML under "templateContent" in the same params map, so the map passed on
 * redo also carries it. When the parent is a cellLayout, execute waits 300 ms, asks the parent for
 * its layout data and sets the layout-data property through the manager.
 */
package com.callavel.studio.ui.editors.xui.opt.impl;

import com.callavel.studio.ui.editors.util.ComponentHelper;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.opt.AbstractOpt;
import com.callavel.studio.ui.editors.xui.opt.UndoRedoManager;

import java.util.HashMap;
import java.util.Map;

public class CreateComponent extends AbstractOpt {

	private Map<String, Object> params;
	private String newDid = null;

	public CreateComponent(UndoRedoManager manager, Map<String, Object> params) {
		this.manager = manager;
		this.params = params;
	}

	public Object execute() {
		XuiElement ret = getDesigner().createComponent(params);
		// newDid == null confines the id registration and template capture to the first successful
		// run.
		if (ret != null && newDid == null) {
			newDid = ret.getDesignId();
			regCompDId(newDid);
			if (ret.getParentElement() != null) {
				regCompDId(ret.getParentElement().getDesignId());
			}
			//记住模板
			boolean paintComponent = params.get("paintComponent") == null ? true : (Boolean) params.get("paintComponent");
			String template = W3cDocumentHelper.asXML(ret.getOriginElement(), ComponentHelper.excludeAttr, paintComponent);
			params.put("templateContent", template);
		}
		
		//cellLayout重新生成一个layout-data；
		XuiElement parentElement = ret == null ? null : ret.getParentElement();
		if (parentElement != null && parentElement.getName().equals("$UI/system/components/callavel/cellLayout/cellLayout")) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
			Map<String, Object> context = new HashMap<String, Object>();
			getDesigner().excuteCompMethod(parentElement.getDesignId(), "getLayoutData", context);
			// A missing layoutData becomes the string "null"; the change is recorded unless a
			// replay is in progress.
			ret.getXuiDataModel().getUndoRedoManager().changeProperty(parentElement.getDesignId(), "layout-data", context.get("layoutData")+"");
		}
		
		return ret;
	}

	public void undo() {
		// Removes the element by the id captured on the first execute.
		getDesigner().removeByDId(newDid, true);
	}

}
