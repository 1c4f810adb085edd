/*
 * Stand-in for JSDT's org.eclipse.wst.jsdt.internal.ui.javaeditor.CompilationUnitEditor, the JavaScript
 * source editor (WST/JSDT is not served for today's Eclipse). A plain text editor for .js files.
 */
package org.eclipse.wst.jsdt.internal.ui.javaeditor;

import org.eclipse.ui.editors.text.TextEditor;

public class CompilationUnitEditor extends TextEditor {

	public CompilationUnitEditor() {
		super();
	}
}
