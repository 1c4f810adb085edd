/*
 * A read-only editor page that fills its area with a browser showing the HTML API docs under the
 * studio install path. Its dirty flag is never set, so isDirty is always false, both save methods
 * do nothing, and Save As is refused.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.util.StudioConfig;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.symelin.browser.ChromeWindow;

public class ApiEditorPart extends EditorPart {

	private boolean dirty;

	public void dispose() {
		super.dispose();
	}

	public void createPartControl(final Composite parent) {
		parent.setLayout(new FillLayout());
		// The URL is built from the studio path plus a fixed relative page, so the docs must be
		// installed there for anything to show.
		ChromeWindow.loadUrl(parent, StudioConfig.getStudioPath() + "/api-docs/index.html");
		
	}

	/*
	 * (non-Javadoc) Method declared on IEditorPart.
	 */
	public boolean isDirty() {
		return dirty;
	}

	public void doSave(IProgressMonitor arg0) {
	}

	public void doSaveAs() {
	}

	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		setSite(site);
		setInput(input);
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void setFocus() {
	}

}
