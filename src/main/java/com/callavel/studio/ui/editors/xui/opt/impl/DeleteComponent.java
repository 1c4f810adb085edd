/*
 * Records an undoable deletion of designer components. The constructors snapshot each element
 * before anything is removed, `execute` removes them by design id, and `undo` recreates them from
 * those snapshots. Each snapshot holds the element name, design id, optional client path,
 * serialized XML, parent id and next sibling id. Elements with an ancestor in the same request are
 * not snapshotted.
 */
package com.callavel.studio.ui.editors.xui.opt.impl;

import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.opt.AbstractOpt;
import com.callavel.studio.ui.editors.xui.opt.UndoRedoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DeleteComponent extends AbstractOpt {
	List<String> dIds;
	List<String> clientPaths;
	/**
	 * `ids` keeps only the design ids that got a snapshot; `components` holds those snapshots in
	 * the same order.
	 */
	List<String> ids = new ArrayList<String>();
	List<Map<String, Object>> components = new ArrayList<Map<String, Object>>();

	public DeleteComponent(UndoRedoManager manager, String dId, String clientPath) {
		this.manager = manager;
		dIds = new ArrayList<String>();
		this.clientPaths = new ArrayList<String>();
		dIds.add(dId);
		this.clientPaths.add(clientPath);
		collectDeletions(dIds, clientPaths);
	}

	@SuppressWarnings("unchecked")
	public DeleteComponent(UndoRedoManager manager, List<String> dIds, List<String> clientPaths) {
		this.manager = manager;
		this.dIds = dIds;
		this.clientPaths = clientPaths;
		collectDeletions(dIds, clientPaths);
	}

	private void collectDeletions(List<String> dIds, List<String> clientPaths) {
		Map<String, XuiElement> pathElements = new TreeMap<String, XuiElement>();
		// `idx` pairs each design id with the `clientPaths` entry at the same position; a null or
		// shorter list just omits `clientPath`.
		int idx = -1;
		for (String dId : dIds) {
			idx++;
			// The component and its parent are registered even when the component is skipped
			// below.
			regCompDId(dId);
			XuiElement find = getDesigner().getDataModel().findElementByDesignId(null, dId);
			if (find != null && find.getParentElement() != null)
				regCompDId(find.getParentElement().getDesignId());

			XuiElement delete = null;
			if (find != null) {
				// 祖先已在删除列表中的组件不单独记录
				boolean contain = false;
				if (contain == false) {
					XuiElement p = find.getParentElement();
					while (p != null) {
						if (dIds.contains(p.getDesignId())) {
							contain = true;
							break;
						}
						p = p.getParentElement();
					}
				}
				if (contain == false) {
					delete = find;
					ids.add(dId);
					pathElements.put(find.getPath(), find);
				} else {
					continue;
				}
			}
			if (delete != null) {
				Map<String, Object> component = new HashMap<String, Object>();
				component.put("componentName", delete.getName());
				component.put("d_id", delete.getDesignId());
				if (clientPaths != null && idx < clientPaths.size())
					component.put("clientPath", clientPaths.get(idx));
				component.put("templateContent", W3cDocumentHelper.asXML(delete.getOriginElement()));
				if (delete.getParentElement() != null)
					component.put("parentElementId", delete.getParentElement().getDesignId());
				// The next sibling's id goes under `before` and is absent when the element is
				// last.
				XuiElement sibling = delete.getNextSiblingElement();
				if (sibling != null) {
					component.put("before", sibling.getDesignId());
				}
				components.add(component);
			}
		}
	}

	public Object execute() {
		getDesigner().removeByDIds(ids, true);
		return null;
	}

	public void undo() {
		// Restoring in reverse matters: if A's next sibling is B and both are deleted, B is
		// recreated first so A's `before` target exists.
		for (int i = components.size() - 1; i >= 0; i--) {
			getDesigner().createComponent(components.get(i));
		}
	}

	/**
	 * Same reverse order as `undo`, passing `paintComponent` to each recreation.
	 */
	public void undo(boolean paintComponent) {
		for (int i = components.size() - 1; i >= 0; i--) {
			getDesigner().createComponent(components.get(i), paintComponent);
		}
	}
}
