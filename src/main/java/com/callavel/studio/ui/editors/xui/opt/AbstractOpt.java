/*
 * Base for undoable designer operations. It holds the UndoRedoManager, reaches the design panel
 * through it, and collects the design ids of the components an operation touched.
 */
package com.callavel.studio.ui.editors.xui.opt;

import com.callavel.studio.ui.editors.xui.designpanel.WindowDesignPanel;

import java.util.HashSet;
import java.util.Set;

public class AbstractOpt implements IOpt {

	public AbstractOpt() {
	}

	protected UndoRedoManager manager;

	public Object execute() {
		return null;
	}

	public void undo() {

	}

	public UndoRedoManager getManager() {
		return manager;
	}

	public void setManager(UndoRedoManager manager) {
		this.manager = manager;
	}

	public WindowDesignPanel getDesigner() {
		// Needs manager to be set first, by setManager or a subclass constructor.
		return manager.getDesigner();
	}

	Set<String> compDIds = new HashSet<String>();

	public Set<String> getCompDIds() {
		return compDIds;
	}

	public void regCompDId(String dId) {
		compDIds.add(dId);
	}

}
