/*
 * Keeps the design panel's undo and redo history as two stacks. Each entry is either a single IOpt
 * or a list of IOpts gathered between startBatch and endBatch. Each edit method builds an
 * operation, runs execute once, and then records it with addOpt, which clears the redo stack. undo
 * and redo set the replaying flag while they re-run the top entry, so operations that execute code
 * creates through this manager are not recorded a second time. Afterwards the entry moves to the
 * other stack, and the page's afterUndo or afterRedo method receives the touched component ids.
 */
package com.callavel.studio.ui.editors.xui.opt;

import com.callavel.studio.ui.editors.IUndoManager;
import com.callavel.studio.ui.editors.xui.IComponent;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.designpanel.WindowDesignPanel;
import com.callavel.studio.ui.editors.xui.opt.impl.BatchComponent;
import com.callavel.studio.ui.editors.xui.opt.impl.ChangeLocation;
import com.callavel.studio.ui.editors.xui.opt.impl.CreateComponent;
import com.callavel.studio.ui.editors.xui.opt.impl.DeleteComponent;
import com.callavel.studio.ui.editors.xui.opt.impl.ModifyCommonProperty;
import com.callavel.studio.ui.editors.xui.opt.impl.ModifyStyle;
import com.callavel.studio.ui.editors.xui.opt.impl.PasteCells;
import com.callavel.studio.ui.editors.xui.opt.impl.PasteComponent;
import com.callavel.studio.ui.editors.xui.opt.impl.UpdateCellLayoutContent;
import com.callavel.studio.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;

import org.eclipse.jface.dialogs.MessageDialog;

public class UndoRedoManager implements IUndoManager {
	private WindowDesignPanel designer = null;
	/**
	 * An entry is an IOpt or a List<IOpt> pushed by endBatch, and undo and redo tell the two apart
	 * with instanceof List.
	 */
	private Stack<Object> undoStack = new Stack<Object>();
	private Stack<Object> redoStack = new Stack<Object>();
	/**
	 * Operations collected while inBatch is true, later pushed as one undo step.
	 */
	private List<IOpt> batchOpts = new ArrayList<IOpt>();
	private boolean inBatch;
	/**
	 * True only while undo or redo is replaying an entry, so addOpt drops operations created
	 * during the replay, such as a layout-data change.
	 */
	private boolean replaying = false;
	private Timer timer = new Timer();

	public UndoRedoManager(WindowDesignPanel designer) {
		this.designer = designer;
	}

	public WindowDesignPanel getDesigner() {
		return designer;
	}

	public void clear() {
		undoStack.clear();
		redoStack.clear();
		batchOpts.clear();
	}

	/**
	 * A second startBatch while a batch is open is ignored and keeps the current list, so the
	 * first endBatch closes the batch.
	 */
	public void startBatch() {
		if (inBatch)
			return;
		inBatch = true;
		batchOpts = new ArrayList<IOpt>();
	}

	public void endBatch() {
		inBatch = false;
		// An empty batch pushes nothing, so undo never pops an empty list.
		if (batchOpts.size() > 0) {
			redoStack.clear();// 新的操作了，需要清空重做栈
			undoStack.add(batchOpts);
			batchOpts = new ArrayList<IOpt>();
		}
	}

	/**
	 * The operation has already executed when this is called, so it only records it.
	 */
	public void addOpt(IOpt opt) {
		if (replaying)
			return;
		if (inBatch)
			batchOpts.add(opt);
		else {
			redoStack.clear();// 新的操作了，需要清空重做栈
			undoStack.add(opt);
		}
	}

	/**
	 * Reads the top entry without popping it; the entry moves to the undo stack only after the
	 * replay and the afterRedo call.
	 */
	public void redo() {
		if (redoStack.size() == 0)
			return;

		replaying = true;
		Object opt = redoStack.get(redoStack.size() - 1);
		try {
			Set<String> ids = new HashSet<String>();
			if (opt instanceof List) {
				// A batch is re-executed in recorded order, the mirror of undo's reverse order.
				for (IOpt o : ((List<IOpt>) opt)) {
					o.execute();
					ids.addAll(o.getCompDIds());
				}
			} else {
				((IOpt) opt).execute();
				ids.addAll(((IOpt) opt).getCompDIds());
			}

			// The set merges the ids from every replayed operation, so an id touched twice is sent
			// once, under the key "ids".
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ids", ids);
			designer.executeJSMethod("0", "afterRedo", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		replaying = false;
		redoStack.pop();
		undoStack.add(opt);
	}

	public void undo() {
		if (undoStack.size() == 0)
			return;
		replaying = true;
		Object opt = undoStack.get(undoStack.size() - 1);
		try {
			Set<String> ids = new HashSet<String>();
			if (opt instanceof List) {
				List<IOpt> opts = (List) opt;
				// Reverse order means a batch such as create then modify is undone modify first,
				// so each undo sees the state its own execute left.
				for (int i = opts.size() - 1; i >= 0; i--) {
					IOpt o = opts.get(i);
					o.undo();
					ids.addAll(o.getCompDIds());
				}
			} else {
				((IOpt) opt).undo();
				ids.addAll(((IOpt) opt).getCompDIds());
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ids", ids);
			designer.executeJSMethod("0", "afterUndo", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		replaying = false;
		undoStack.pop();
		redoStack.add(opt);
	}

	/**
	 * execute runs before addOpt, so anything execute records itself, such as a layout-data
	 * change, ends up below this operation on the undo stack.
	 */
	public XuiElement createComponent(Map<String, Object> params) {
		IOpt opt = new CreateComponent(this, params);
		XuiElement e = (XuiElement) opt.execute();
		addOpt(opt);
		return e;
	}

	public void deleteComponent(List<String> dIds, List<String> clientPaths) {
		// Every id is checked before anything is deleted; ids without an element are skipped, and
		// the first refusal shows an error and aborts the whole delete without recording anything.
		for (String dId : dIds) {
			XuiElement element = getDesigner().getDataModel().findElementByDesignId(null, dId);
			if (element == null)
				continue;
			IComponent comp = element.getComponent();
			String canR = element.getConfigElement().attributeValue("d_canRemove");

			// && binds tighter than ||, so d_canRemove="false" blocks removal even when comp is
			// null.
			if (comp != null && !(comp.canRemove(element)) || "false".equals(canR)) {
				MessageDialog.openError(getDesigner().getShell(), "提示", "不能删除" + element.getName() + "!");
				return;
			}
			//扩展需要确定xid是否为空
			if (element.getXuiDataModel().isExtend() && CommonUtil.isEmpty(element.getProperyValue("xid"))) {
				MessageDialog.openError(getDesigner().getShell(), "提示", "组件[" + element.getName() + "]没有xid属性，继承后不能删除!");
				return;
			}
		}
		// The operation gets the full dIds list, including ids that were skipped above.
		IOpt opt = new DeleteComponent(this, dIds, clientPaths);
		opt.execute();
		addOpt(opt);
	}

	/**
	 * The changeStyle overloads differ only in the ModifyStyle constructor they call, and each
	 * returns the operation it executed and recorded.
	 */
	public IOpt changeStyle(List<String> dIds, List<Map<String, String>> styles) {
		IOpt opt = new ModifyStyle(this, dIds, styles);
		opt.execute();
		addOpt(opt);
		return opt;
	}

	public IOpt changeStyle(String dId, Map<String, String> styles) {
		IOpt opt = new ModifyStyle(this, dId, styles);
		opt.execute();
		addOpt(opt);
		return opt;
	}

	public IOpt changeStyle(List<XuiElement> components, String attrName, String attrVal) {
		IOpt opt = new ModifyStyle(this, components, attrName, attrVal);
		opt.execute();
		addOpt(opt);
		return opt;
	}

	public IOpt changeStyle(String dId, String styleName, String styleValues) {
		IOpt opt = new ModifyStyle(this, dId, styleName, styleValues);
		opt.execute();
		addOpt(opt);
		return opt;
	}

	public IOpt changeLocation(String dId, String targetId, String refId, String clientPath, String newClientPath) {
		IOpt opt = new ChangeLocation(this, dId, targetId, refId, clientPath, newClientPath);
		opt.execute();
		addOpt(opt);
		return opt;
	}

	public IOpt changeProperty(String dId, String attrName, String newValue) {
		XuiElement e = getDesigner().getDataModel().findElementByDesignId(null, dId);
		String oldValue = e.getProperyValue(attrName);
		// Returns null with nothing recorded when both values are null or blank, or when they are
		// equal: old " " with new null, or old "a" with new "a", both end here.
		if (!((oldValue == null || oldValue.trim().equals("")) && (newValue == null || newValue.trim().equals("")))) {
			if (newValue == null || !newValue.equals(oldValue)) {
				Map<String, Object> context = new HashMap<String, Object>();
				context.put("newValue", newValue);
				context.put("oldValue", oldValue);
				// beforeSet may rewrite newValue or set cancel to true in the shared context map,
				// and the possibly rewritten nv is what gets applied.
				getDesigner().excuteCompMethod(dId, "beforeSet", context);
				String nv = (String) context.get("newValue");

				// On cancel the property cell editor, if present, is reset to oldValue and no
				// operation is created.
				if (context.get("cancel") != null && (Boolean) context.get("cancel") == true) {
					if (e.getPropertyItem(attrName).getCellEditor() != null)
						e.getPropertyItem(attrName).getCellEditor().setValue(oldValue);
					return null;
				}
				IOpt opt = new ModifyCommonProperty(this, dId, attrName, nv);
				opt.execute();
				addOpt(opt);
				return (IOpt) opt;
			}
		}
		return null;
	}

	public IOpt paste(List<Map<String, Object>> components) {
		IOpt opt = new PasteComponent(this, components);
		opt.execute();
		addOpt(opt);
		return (IOpt) opt;
	}

	public IOpt pasteCells(String xid, List<Map<String, Object>> components,Map<String, Object> pasteMap) {
		IOpt opt = new PasteCells(this, xid, components,pasteMap);
		opt.execute();
		addOpt(opt);
		return (IOpt) opt;
	}

	public IOpt updateCellLayoutContent(String xid, String changeLocation, List<String> deleteXids, List<String> pasteXids) {
		IOpt opt = new UpdateCellLayoutContent(this,xid, changeLocation, deleteXids,pasteXids);
		opt.execute();
		addOpt(opt);
		return opt;
	}

	public IOpt batchCreateComponent(String targetId, List<XuiElement> childs) {
		IOpt opt = new BatchComponent(this, targetId, childs);
		opt.execute();
		addOpt(opt);
		return opt;
	}
}
