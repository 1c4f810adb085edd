/*
 * Undoable command that sets a cell's "layout-data" property and can also delete a set of
 * components. The first execute saves the old value, writes the new one directly on the element
 * and marks the model dirty by hand. A redo goes through the data model's setPropertyValue
 * instead. Undo turns the cell's auto-update layout flag on through a JavaScript call, restores
 * the deleted components and the old value, and updates the property editor. A finally block then
 * turns the flag off again.
 */
package com.callavel.studio.ui.editors.xui.opt.impl;

import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.opt.AbstractOpt;
import com.callavel.studio.ui.editors.xui.opt.UndoRedoManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateCellLayoutContent extends AbstractOpt {
	private String layoutData = "";
	private String oldLayoutData = null;
	private String cellId;
	DeleteComponent deleteCommand;

	public UpdateCellLayoutContent(UndoRedoManager manager, String cellId, String layoutData, List<String> removeComIds, List<String> removeComPaths) {
		this.manager = manager;
		this.cellId = cellId;
		this.layoutData = layoutData;
		if (removeComIds != null && removeComIds.size() > 0){
			deleteCommand = new DeleteComponent(manager, removeComIds, removeComPaths);	
		}
	}

	public Object execute() {
		XuiElement e = this.getDesigner().getDataModel().findElementByDesignId(
				null, cellId);
		
		// A null oldLayoutData marks the first run.
		if (oldLayoutData == null){
			oldLayoutData = e.getProperyValue("layout-data");
			e.setPropertyValue("layout-data", this.layoutData);
			//重新展示时需手动标记dirty
			this.getDesigner().getDataModel().setDirty(true);
		}else{
			this.getDesigner().getDataModel().setPropertyValue(e, "layout-data", this.layoutData);
		}
		
		// Unlike PasteCells, the deletion here runs after the layout change.
		if (deleteCommand != null){
			deleteCommand.execute();	
		}
		return null;
	}

	/**
	 * 撤消操作,恢复原来的属性值
	 */
	public void undo() {
		
		//置失效标志
		Map<String, Object> parm = new HashMap<String, Object>();
		parm.put("id", cellId);
		parm.put("isInit", true);
		this.getDesigner().executeJSMethod("2", "setAutoUpdateLayoutFlag", parm);
		try {
			if (deleteCommand != null){
				deleteCommand.undo(false);	
			}
			XuiElement e = this.getDesigner().getDataModel().findElementByDesignId(
					null, cellId);
			// If the cell is not found, the layout is left unchanged, but the finally block still
			// resets the flag.
			if (e != null) {
				this.getDesigner().getDataModel().setPropertyValue(e, "layout-data", this.oldLayoutData);
				this.getDesigner().getEditorPart().getPropertyEditor().updatePropertyValue(e, "layout-data", oldLayoutData);
			}
		}finally{
			parm.put("isInit", false);
			this.getDesigner().executeJSMethod("2", "setAutoUpdateLayoutFlag", parm);
		}
	}

}
