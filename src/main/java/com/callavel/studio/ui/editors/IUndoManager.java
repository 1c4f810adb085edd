/*
 * Declares undo, redo, clear and batch control over recorded IOpt operations.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.ui.editors.xui.opt.IOpt;

public interface IUndoManager {
	void startBatch();

	void endBatch();
	
	void undo();
	
	void redo();
	
	void clear();
	
	void addOpt(IOpt opt);

}
