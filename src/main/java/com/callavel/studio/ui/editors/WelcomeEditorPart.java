/*
 * Shows a browser page in an editor tab. The page is loaded from the studio application root with
 * the current time as a query value, so every open requests a fresh copy. It never holds savable
 * state.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.util.StudioConfig;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class WelcomeEditorPart extends EditorPart {
    /**
     * Never assigned, so isDirty always reports false and the save methods have nothing to do.
     */
    private boolean dirty;

    public WelcomeEditorPart() {
        super();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new FillLayout());
        Browser browser = new Browser(parent, SWT.NONE);
        browser.setUrl(StudioConfig.getStudioAppRootPath() + "/advert/studio2.html?vertion=" + System.currentTimeMillis());
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void doSave(IProgressMonitor monitor) {

    }

    @Override
    public void doSaveAs() {

    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Accepts any input without validation, only recording the site and input.
        setSite(site);
        setInput(input);
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void setFocus() {

    }
}
