/*
 * Sets one property of a component found by design id and can restore the earlier value. The old
 * value is read in the constructor, so the operation must be built before the model changes.
 * execute and undo both write the model and update the property editor, and do nothing when the
 * element is gone.
 */
package com.callavel.studio.ui.editors.xui.opt.impl;

import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.opt.AbstractOpt;
import com.callavel.studio.ui.editors.xui.opt.UndoRedoManager;

public class ModifyCommonProperty extends AbstractOpt {

	private String newValue;
	private String propertyName;
	private String oldValue = null;
	private String dId;

	public ModifyCommonProperty(UndoRedoManager manager, String dId, String attrName, String valStr) {
		this.manager = manager;
		propertyName = attrName;
		newValue = valStr;
		this.dId = dId;
		// The element must exist at construction; UndoRedoManager.changeProperty has already
		// looked it up.
		XuiElement e = getDesigner().getDataModel().findElementByDesignId(null, dId);
		oldValue = e.getProperyValue(propertyName);
	}

	public Object execute() {
		XuiElement me = getDesigner().getDataModel().findElementByDesignId(null, dId);
		if (me != null) {
			this.getDesigner().getDataModel().setPropertyValue(me, propertyName, newValue);
			// Re-reads the value after setting it, so newValue becomes what the model actually
			// holds and redo reapplies that.
			newValue = me.getProperyValue(propertyName);
			getDesigner().getEditorPart().getPropertyEditor().updatePropertyValue(me, propertyName, newValue);
		}
		return null;
	}

	public void undo() {
		XuiElement me = getDesigner().getDataModel().findElementByDesignId(null, dId);
		if (me != null) {
			this.getDesigner().getDataModel().setPropertyValue(me, propertyName, oldValue);
			getDesigner().getEditorPart().getPropertyEditor().updatePropertyValue(me, propertyName, oldValue);
		}
	}
}
