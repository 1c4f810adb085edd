/*
 * A callback through which design-model change events reach the editor.
 */
package com.callavel.studio.ui.editors;

import java.util.EventListener;
import java.util.EventObject;

public interface EditorDataModelChangedListener extends EventListener {
	void dataModelChanged(EventObject e);
}
