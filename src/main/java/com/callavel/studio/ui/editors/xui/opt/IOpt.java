/*
 * Contract for one undoable designer step: execute applies it, undo reverts it, and getCompDIds
 * reports the component ids it touched.
 */
package com.callavel.studio.ui.editors.xui.opt;

import com.callavel.studio.ui.editors.xui.designpanel.WindowDesignPanel;

import java.util.Set;

public interface IOpt {
	public UndoRedoManager getManager();

	public void setManager(UndoRedoManager manager);

	public Object execute();

	public void undo();

	public void regCompDId(String dId);

	public Set<String> getCompDIds();

	public WindowDesignPanel getDesigner();

}
