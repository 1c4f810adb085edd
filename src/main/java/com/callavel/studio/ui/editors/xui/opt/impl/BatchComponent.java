/*
 * Undo step for a group of child components that already exist when it is built. The constructor
 * snapshots each child's design id, parent id, name and XML template into four lists that share
 * one index. The first execute only repaints the target. undo deletes the children in reverse
 * order, and a later execute (redo) re-adds them from the templates.
 */
package com.callavel.studio.ui.editors.xui.opt.impl;

import com.callavel.studio.ui.editors.util.ComponentHelper;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.opt.AbstractOpt;
import com.callavel.studio.ui.editors.xui.opt.UndoRedoManager;

import java.util.ArrayList;
import java.util.List;

public class BatchComponent extends AbstractOpt {

	private String targetId;
	private List<String> templateContent = new ArrayList<String>();
	private List<String> componentNames = new ArrayList<String>();
	private List<String> parents = new ArrayList<String>();
	private List<String> childIds = new ArrayList<String>();
	/**
	 * Separates the execute that batchCreateComponent makes right after construction from later
	 * redo executes.
	 */
	private boolean isFirstExecute=true; 
	/**
	 * 记录已创建的子组件，用于批量撤销和重做
	 */
	public BatchComponent(UndoRedoManager manager, String targetId, List<XuiElement> childs) {
		this.manager = manager;
		this.targetId = targetId;
		for (XuiElement e : childs) {
			childIds.add(e.getDesignId());
			parents.add(e.getParentElement().getDesignId());
			componentNames.add(e.getName());
			templateContent.add(W3cDocumentHelper.asXML(e.getOriginElement(), ComponentHelper.excludeAttr, true));
		}
	}

	public Object execute() {
		XuiDataModel dataModele = getDesigner().getDataModel();
		XuiElement target = dataModele.findElementByDesignId(targetId);
		//首次执行时组件已存在，重做时按模板重新添加
		if (!isFirstExecute) {
			// Index i picks parent i, name i and template i, which the constructor filled
			// together; the other addElement arguments are passed as null.
			for (int i = 0; i < parents.size(); i++) {
				String parentId = parents.get(i);
				String componentName = componentNames.get(i);
				String template = templateContent.get(i);
				org.w3c.dom.Node id = null;
				dataModele.addElement(componentName, dataModele.findElementByDesignId(parentId), id, null, template, null);
			}
		}
		isFirstExecute=false;
		getDesigner().repaintComponent(target);
		return null;
	}

	public void undo() {

		XuiDataModel dataModele = getDesigner().getDataModel();
		XuiElement target = dataModele.findElementByDesignId(targetId);
		// Children are looked up under the target, and the last child recorded is removed first.
		for (int i = childIds.size() - 1; i >= 0; i--) {
			dataModele.deleteElement(dataModele.findElementByDesignId(target, this.childIds.get(i)));
		}
		getDesigner().repaintComponent(target);
	}
}
