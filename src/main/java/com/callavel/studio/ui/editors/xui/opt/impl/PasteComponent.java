/*
 * Undoable paste of a list of components, each described by a parameter map that is handed to the
 * designer's createComponent. On the first run each new design id is stored in createdIds and
 * written into its map as "d_id", and undo removes all those ids. When the new element's parent is
 * a cell layout, execute reads the cell's current layout data back from the component through
 * excuteCompMethod. It then records that value as a separate property change through the undo/redo
 * manager.
 */
package com.callavel.studio.ui.editors.xui.opt.impl;

import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.opt.AbstractOpt;
import com.callavel.studio.ui.editors.xui.opt.UndoRedoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 粘贴
 */
public class PasteComponent extends AbstractOpt {

	private List<Map<String, Object>> components;
	private List<String> createdIds = new ArrayList<String>();
	private boolean firstRun = true;

	public PasteComponent(UndoRedoManager manager,
			List<Map<String, Object>> components) {
		this.manager = manager;
		this.components = components;
	}

	public Object execute() {
		for (Map<String, Object> parm : components) {
			XuiElement element = this.getDesigner().createComponent(parm);
			if (firstRun){
                String dId = element.getDesignId();
                parm.put("d_id", dId);
				createdIds.add(dId);
			}
			
			XuiElement cell = element.getParentElement();
			if (cell.getName().equals("$UI/system/components/callavel/cellLayout/cellLayout")){
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Map<String, Object> parm_layout_data = new HashMap<String, Object>();
				this.getDesigner().excuteCompMethod(cell.getDesignId(), "getLayoutData", parm_layout_data);
				// The result is turned into a string, so a missing value becomes "null".
				element.getXuiDataModel().getUndoRedoManager().changeProperty(cell.getDesignId(), "layout-data", ""+parm_layout_data.get("layoutData"));
			}
		}
		firstRun = false;
		return null;
	}

	public void undo() {
		this.getDesigner().removeByDIds(createdIds, true);
	}

}
