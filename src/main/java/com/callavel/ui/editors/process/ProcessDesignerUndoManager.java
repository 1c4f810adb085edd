/*
 * Records process-model edits as undoable steps, each step being a list of Action records and IOpt
 * operations kept on an undo stack and a redo stack. Outside a batch, each recorded change is its
 * own step. Between the outermost startBatch and endBatch, all changes collect in batchActions and
 * become one step. While a step is replayed, the replaying flag drops any change the model reports
 * back, so replay never records itself. A batch started with a diagram document also snapshots
 * that text and gets a DIAGRAM_ACTION at its front, so undo handles the diagram last and redo
 * handles it first.
 */
package com.callavel.ui.editors.process;

import com.alibaba.fastjson.JSONObject;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.IMElement;
import com.callavel.studio.ui.editors.IUndoManager;
import com.callavel.studio.ui.editors.xui.opt.IOpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.eclipse.jface.text.IDocument;

/**
 * 流程设计器的撤销/重做管理。
 * <p>
 * 数据模型在增加、删除子元素和修改属性后把操作记到这里(addToCache、cacheProperty)；
 * startBatch和endBatch之间记下的操作合成一步撤销。撤销、重做时对模型做反向/正向操作，
 * 这时模型再通知过来的操作不再记录。
 * 页面事件的一步还记下图形文件在这一步之前的内容(startBatch(IDocument))，撤销、重做时图形文件中没有位置的图形回到它之前、撤销之前的位置。
 */
public class ProcessDesignerUndoManager implements IUndoManager {
	public static final String NEW_ACTION = "new";// 增加子元素
	public static final String REMOVE_ACTION = "remove";// 删除子元素
	public static final String PROPERTY_ACTION = "property";// 修改属性
	public static final String DIAGRAM_ACTION = "diagram";// 图形文件中图形的位置

	private Stack<List<Object>> undoStack = new Stack<List<Object>>();
	private Stack<List<Object>> redoStack = new Stack<List<Object>>();
	private List<Object> batchActions = new ArrayList<Object>();
	private int batchLevel = 0;
	private boolean replaying = false;
	private IDocument diagram;// 最近的页面事件时图形文件的文档(第一次保存时重新打开)
	private String diagramBefore;// 这一批页面事件之前图形文件的内容

	/**
	 * 一个模型操作
	 */
	class Action {
		String type;
		Map params;

		Action(String type, Map params) {
			this.type = type;
			this.params = params;
		}

		void undo() {
			if (NEW_ACTION.equals(type)) {
				removeChild();
			} else if (REMOVE_ACTION.equals(type)) {
				addChild();
			} else if (PROPERTY_ACTION.equals(type)) {
				setProperty((String) params.get("oldValue"));
			} else if (DIAGRAM_ACTION.equals(type)) {
				// Before restoring placements, the current diagram text is saved as "after", so a
				// later redo can put back the figures placed after this step.
				params.put("after", diagram.get());
				placeFigures((String) params.get("before"));
			}
		}

		void redo() {
			if (NEW_ACTION.equals(type)) {
				addChild();
			} else if (REMOVE_ACTION.equals(type)) {
				removeChild();
			} else if (PROPERTY_ACTION.equals(type)) {
				setProperty((String) params.get("value"));
			} else if (DIAGRAM_ACTION.equals(type)) {
				placeFigures((String) params.get("after"));
			}
		}

		/**
		 * 图形文件中没有位置的图形取places中的位置
		 */
		private void placeFigures(String places) {
			// Merges figure entries from places into the diagram without touching entries already
			// there. For example, current figures {a} and places {a, b} add only b, and the
			// document is rewritten only when something was added.
			if (places.trim().equals("")) {
				return;
			}
			String text = diagram.get();
			JSONObject current = text.trim().equals("") ? new JSONObject() : JSONObject.parseObject(text);
			if (!current.containsKey("figures")) {
				current.put("figures", new JSONObject());
			}
			JSONObject placed = current.getJSONObject("figures"), figures = JSONObject.parseObject(places).getJSONObject("figures");
			boolean changed = false;
			for (String name : figures.keySet()) {
				if (!placed.containsKey(name)) {
					placed.put(name, figures.get(name));
					changed = true;
				}
			}
			if (changed) {
				diagram.set(current.toJSONString());
			}
		}

		private void addChild() {
			BaseMElement parent = (BaseMElement) params.get("parentMElement");
			Integer idx = (Integer) params.get("idx");
			// idx is unboxed, so a missing index throws.
			parent.addChild((String) params.get("childType"), (IMElement) params.get("childE"), idx.intValue(), true);
		}

		private void removeChild() {
			IMElement parent = (IMElement) params.get("parentMElement");
			parent.removeChild((IMElement) params.get("childE"));
		}

		private void setProperty(String value) {
			if (params.get("element") instanceof IMElement) {// 没有属性项的模型属性(流程的start、end)
				((IMElement) params.get("element")).setProperty((String) params.get("name"), value);
				return;
			}
			ProcessElement element = (ProcessElement) params.get("element");
			ProcessDataModel dataModel = (ProcessDataModel) element.getDataModel();
			dataModel.setPropertyValue(element, (String) params.get("name"), value, false);
		}
	}

	/**
	 * 记下一个增加或删除子元素的操作
	 * 
	 * @param type NEW_ACTION或REMOVE_ACTION
	 * @param params parentMElement、childType、childE、idx
	 */
	public void addToCache(String type, Map params) {
		add(new Action(type, params));
	}

	/**
	 * 记下一个属性修改
	 * 
	 * @param merge 是否与上一个同一元素同一属性的修改合成一步(保留最初的旧值)
	 */
	@SuppressWarnings("unchecked")
	public void cacheProperty(Object element, String name, String value, String oldValue, boolean merge) {
		if (replaying) {
			return;
		}
		if (merge) {
			Object last = lastAction();
			if (last instanceof Action) {
				Action action = (Action) last;
				// Matching uses element identity and an equal name, and only the new value is
				// stored, so the first oldValue survives. For example, typing "a" then "ab" into
				// an empty field leaves one action with oldValue "" and value "ab", which is
				// undone in one step.
				if (PROPERTY_ACTION.equals(action.type) && action.params.get("element") == element && name.equals(action.params.get("name"))) {
					action.params.put("value", value);
					return;
				}
			}
		}
		Map params = new HashMap();
		params.put("element", element);
		params.put("name", name);
		params.put("value", value);
		params.put("oldValue", oldValue);
		add(new Action(PROPERTY_ACTION, params));
	}

	/**
	 * Looks at the open batch while one is running, otherwise at the top undo step. That step is
	 * never empty, because add pushes one-element lists and endBatch pushes only non-empty
	 * batches.
	 */
	private Object lastAction() {
		if (batchLevel > 0) {
			return batchActions.size() > 0 ? batchActions.get(batchActions.size() - 1) : null;
		}
		if (undoStack.size() > 0) {
			List<Object> last = undoStack.peek();
			return last.get(last.size() - 1);
		}
		return null;
	}

	private void add(Object action) {
		if (replaying) {
			return;
		}
		// Inside a batch, the redo stack is left alone until endBatch pushes the finished step.
		if (batchLevel > 0) {
			batchActions.add(action);
		} else {
			List<Object> step = new ArrayList<Object>();
			step.add(action);
			redoStack.clear();// 新的操作了，需要清空重做栈
			undoStack.push(step);
		}
	}

	public void addOpt(IOpt opt) {
		add(opt);
	}

	/**
	 * 开始页面事件的一批操作，这一步记下图形文件之前的内容
	 */
	public void startBatch(IDocument diagram) {
		startBatch();
		this.diagram = diagram;
		// The diagram reference follows every call, but only the outermost batch snapshots the
		// text. A nested call takes no snapshot, even if it is the first one to carry a document.
		if (batchLevel == 1) {
			diagramBefore = diagram.get();
		}
	}

	/**
	 * 开始一批操作(可嵌套，最外层结束时合成一步)
	 */
	public void startBatch() {
		if (batchLevel == 0) {
			batchActions = new ArrayList<Object>();
		}
		batchLevel++;
	}

	public void endBatch() {
		// Unmatched calls are ignored, so the level never goes negative.
		if (batchLevel == 0) {
			return;
		}
		batchLevel--;
		if (batchLevel == 0) {
			// An empty batch pushes nothing and keeps the redo stack, and its snapshot is dropped
			// either way.
			if (batchActions.size() > 0) {
				if (diagramBefore != null) {
					Map params = new HashMap();
					params.put("before", diagramBefore);
					batchActions.add(0, new Action(DIAGRAM_ACTION, params));
				}
				redoStack.clear();// 新的操作了，需要清空重做栈
				undoStack.push(batchActions);
				batchActions = new ArrayList<Object>();
			}
			diagramBefore = null;
		}
	}

	public void undo() {
		if (undoStack.size() == 0) {
			return;
		}
		List<Object> step = undoStack.pop();
		replaying = true;
		try {
			// Undo walks the step backwards, so later changes are reverted before the ones they
			// depend on; redo walks it forwards.
			for (int i = step.size() - 1; i >= 0; i--) {
				Object action = step.get(i);
				if (action instanceof Action) {
					((Action) action).undo();
				} else {
					((IOpt) action).undo();
				}
			}
		} finally {
			// Reset in finally, so an exception during replay does not leave recording switched
			// off.
			replaying = false;
		}
		redoStack.push(step);
	}

	public void redo() {
		if (redoStack.size() == 0) {
			return;
		}
		List<Object> step = redoStack.pop();
		replaying = true;
		try {
			for (Object action : step) {
				if (action instanceof Action) {
					((Action) action).redo();
				} else {
					((IOpt) action).execute();
				}
			}
		} finally {
			replaying = false;
		}
		undoStack.push(step);
	}

	public void clear() {
		undoStack.clear();
		redoStack.clear();
		batchActions.clear();
		// Resetting the level discards any open batch.
		batchLevel = 0;
	}
}
