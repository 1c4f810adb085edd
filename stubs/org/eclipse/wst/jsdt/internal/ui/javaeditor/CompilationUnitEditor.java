/*
 * Stand-in for JSDT's org.eclipse.wst.jsdt.internal.ui.javaeditor.CompilationUnitEditor, the JavaScript
 * source editor (WST/JSDT is not served for today's Eclipse). A plain text editor for .js files.
 */
package org.eclipse.wst.jsdt.internal.ui.javaeditor;

import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.wst.sse.ui.StructuredTextEditor;

public class CompilationUnitEditor extends TextEditor {

	public CompilationUnitEditor() {
		super();
	}

	/** 作为多页编辑器的一页得到焦点时，撤销/重做交给本页 */
	public void setFocus() {
		super.setFocus();
		StructuredTextEditor.takeUndoRedo(this);
	}
}
