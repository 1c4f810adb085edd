/*
 * Undoable paste of components into one cell. Execute first runs an optional delete of the
 * components listed in data, then replaces the cell's "layout-data" with the value from data, then
 * creates each component as a child of the cell. The first execute saves the old layout data and
 * each new design id, and also writes that id into the component's parameter map as "d_id". Undo
 * removes those ids, restores the deleted components and puts back the old layout data.
 */
package com.callavel.studio.ui.editors.xui.opt.impl;

import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.opt.AbstractOpt;
import com.callavel.studio.ui.editors.xui.opt.UndoRedoManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 粘贴到单元
 */
public class PasteCells extends AbstractOpt {	
	
	String cellId;
	List<Map<String, Object>> components;
	Map<String, Object> data;
	private List<String> pastedIds = new ArrayList<String>();
	String oldLayoutData = null;
	DeleteComponent deleteCommand;
	boolean firstExecute = true;

	public PasteCells(UndoRedoManager manager, String cellId,
			List<Map<String, Object>> components, Map<String, Object> data) {
		this.manager = manager;
		this.cellId = cellId;
		this.components = components;
		this.data = data;
		// The delete sub-command is built only when "removeComIds" is a non-empty list; its paths
		// come from "removeComPaths".
		List list = (List)data.get("removeComIds");
		List collectors = (List)data.get("removeComPaths");
		if (list != null && list.size() > 0){
			deleteCommand = new DeleteComponent(manager, list, collectors);	
		}
	}

	public Object execute() {
		if (deleteCommand != null){
			deleteCommand.execute();
		}
		XuiElement cell = this.getDesigner().getDataModel().findElementByDesignId(null, cellId);
		// Saved only once, so a redo does not overwrite the original value with the pasted one.
		if (firstExecute){
			oldLayoutData = cell.getProperyValue("layout-data");
		}
		cell.setPropertyValue("layout-data", (String)data.get("layout-data"));
		if (components != null &&  components.size() > 0) {
			Map<String, Object> parm = null;
			for (Iterator<Map<String, Object>> ii = components.iterator(); ii
					.hasNext();) {
				parm = ii.next();
				parm.put("parentElementId", cell
						.getDesignId());
				// Components are created without painting; the cell is repainted once after the
				// loop.
				parm.put("paintComponent", false);
				XuiElement e = this.getDesigner().createComponent(parm);

				// 第一次
				if (firstExecute) {
                    String dId = e.getDesignId();
                    parm.put("d_id", dId);
                    pastedIds.add(dId);
                }

			}
		}
		firstExecute = false;
		cell.getComponent().repaint();
		return null;
	}

	public void undo() {
		XuiElement cell = this.getDesigner().getDataModel().findElementByDesignId(null, cellId);
		// Pasted components are removed before the deleted ones are brought back.
		this.getDesigner().removeByDIds(pastedIds, false);
		if (deleteCommand != null){
			deleteCommand.undo(false);	
		}
		cell.setPropertyValue("layout-data", oldLayoutData);
		cell.getComponent().repaint();
	}
}
