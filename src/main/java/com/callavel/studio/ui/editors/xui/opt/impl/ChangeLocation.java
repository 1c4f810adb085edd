/*
 * Moves one component to a new parent and position in the design model and remembers where it came
 * from. The first execute captures the old parent, next sibling and left/top/position styles,
 * moves the element through the design panel and refreshes the outline tree. Later executes (redo)
 * also send a changeLocation call with the new client path to the page, marked async. undo moves
 * the element back with the captured values and sends the same call with the old client path.
 * After execute, a cellLayout parent has its layout-data regenerated through the manager.
 */
package com.callavel.studio.ui.editors.xui.opt.impl;

import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.opt.AbstractOpt;
import com.callavel.studio.ui.editors.xui.opt.UndoRedoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeLocation extends AbstractOpt {

	private String dId;
	private String targetId;
	private String refId;
	private String left;
	private String top;
	private String position;
	Integer rowIdx, colIdx;

	/**
	 * The old* values are filled only on the first execute, and a null oldTargetId marks that
	 * first run.
	 */
	private String oldTargetId = null;
	private String oldRefId = null;
	private String oldLeft = null;
	private String oldTop = null;
	private String oldPosition = null;
	Integer oldRowIdx, oldColIdx;
	private String clientPath;
	private String newClientPath;

	public ChangeLocation(UndoRedoManager manager, String dId, String targetId, String refId, 
			String clientPath, String newClientPath) {
		this.manager = manager;
		this.dId = dId;
		this.targetId = targetId;
		this.refId = refId;
		this.clientPath = clientPath;
		this.newClientPath = newClientPath;
		//有left或top时使用绝对定位
		if (left != null || top != null)
			position = "absolute";
	}

	public Object execute() {
		XuiElement me = getDesigner().getDataModel().findElementByDesignId(null, this.dId);
		List<XuiElement> components = new ArrayList<XuiElement>();
		components.add(me);
		if (this.oldTargetId == null) {
			this.oldTargetId = me.getParentElement().getDesignId();
			XuiElement sibling = me.getNextSiblingElement();
			if (sibling != null) {
				this.oldRefId = sibling.getDesignId();
			}
			this.oldLeft = me.getCssStyle("left");
			this.oldTop = me.getCssStyle("top");
			this.oldPosition = me.getCssStyle("position");
			// On the first run only the model is moved; no changeLocation call goes to the page
			// here, while redo and undo send one.
			getDesigner().changeLocation(components, this.targetId, this.refId, this.left, this.top, this.position);

			getDesigner().getEditorPart().getTreeViewer().refresh();
			getDesigner().getEditorPart().getTreePanel().setSelections(components);
		} else {
			getDesigner().changeLocation(components, this.targetId, this.refId, this.left, this.top, this.position);

			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("id", this.dId);
			paramMap.put("targetId", this.targetId);
			paramMap.put("refId", this.refId);
			paramMap.put("position", this.position);
			paramMap.put("top", this.top);
			paramMap.put("left", this.left);
			paramMap.put("rowIdx", this.rowIdx);
			paramMap.put("colIdx", this.colIdx);
			paramMap.put("clientPath", this.newClientPath);
			//前台异步执行changeLocation
			paramMap.put("async", true);
			getDesigner().executeJSMethod("0", "changeLocation", paramMap);

			getDesigner().getEditorPart().getTreeViewer().refresh();
			getDesigner().getEditorPart().getTreePanel().setSelections(components);

			try {
				// Holds the calling thread for 400 ms after the async page call, before the
				// cellLayout check below.
				Thread.sleep(400);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		//cellLayout重新生成一个layout-data；
		XuiElement parentElement = me.getParentElement();
		XuiDataModel dataModele = getDesigner().getDataModel();
		if (parentElement != null && parentElement.getName().equals("$UI/system/components/callavel/cellLayout/cellLayout")) { 
			Map<String, Object> context = new HashMap<String, Object>();
			getDesigner().excuteCompMethod(parentElement.getDesignId(), "getLayoutData", context);
			// The layoutData value is turned into a string (a missing value becomes "null") and
			// applied through changeProperty. Outside a replay this records its own step; during
			// undo or redo, addOpt drops it.
			dataModele.getUndoRedoManager().changeProperty(parentElement.getDesignId(), "layout-data", context.get("layoutData")+"");
		}
		
		return null;
	}

	public void undo() {
		XuiElement me = getDesigner().getDataModel().findElementByDesignId(null, this.dId);
		List<XuiElement> components = new ArrayList<XuiElement>();
		components.add(me);

		// Relies on execute having run once, which UndoRedoManager.changeLocation does before
		// recording the operation.
		getDesigner().changeLocation(components, this.oldTargetId, this.oldRefId, this.oldLeft, this.oldTop, this.oldPosition);

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("id", this.dId);
		paramMap.put("targetId", this.oldTargetId);
		paramMap.put("refId", this.oldRefId);
		paramMap.put("position", this.oldPosition);
		paramMap.put("top", this.oldTop);
		paramMap.put("left", this.oldLeft);
		paramMap.put("rowIdx", this.oldRowIdx);
		paramMap.put("colIdx", this.oldColIdx);
		paramMap.put("clientPath", this.clientPath);
		//前台异步执行changeLocation
		paramMap.put("async", true);
		getDesigner().executeJSMethod("0", "changeLocation", paramMap);

		getDesigner().getEditorPart().getTreeViewer().refresh();
		getDesigner().getEditorPart().getTreePanel().setSelections(components);
	}

}
