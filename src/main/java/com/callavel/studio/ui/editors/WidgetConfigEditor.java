/*
 * Pairs an XML source page (index 0) with a widget configuration design page (index 1) over one
 * file input, and keeps them in step through a shared IDocument. Source edits set sourceChanged,
 * and a switch to the design page re-reads the document into the design part only when that flag
 * is set. A switch to source re-sets the document and marks it savable when the design part is
 * dirty. Saving always writes through the source editor, and when the file's project is about to
 * close the editor closes itself on the UI thread.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.menuCfg.WidgetConfigEditorPart;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * @see org.eclipse.ui.part.MultiPageEditorPart
 */
public class WidgetConfigEditor extends MultiPageEditorPart implements IResourceChangeListener {

    /** The text editor used in page 0. */
    private XmlEditor sourceEditor;

    /** The design part used in page 1. */
    private WidgetConfigEditorPart configPart;

    /**
     * True after any source edit until a page switch consumes it.
     */
    private boolean sourceChanged = false;

    /**
     * Creates a multi-page editor example.
     */
    public WidgetConfigEditor() {
        super();
        // Kept registered until dispose so that PRE_CLOSE events for the project reach
        // resourceChanged.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
    }

    public XmlEditor activeSourceEditor() {
        setActivePage(0);
        return sourceEditor;
    }

    /**
     * Returns null without a provider, otherwise the input's document. Text that is empty or only
     * whitespace is replaced by an XML declaration and an empty root element, and saved at once.
     */
    private IDocument ensureDocument() {
        IDocumentProvider sourceDocumentProvider = sourceEditor.getDocumentProvider();
        if (sourceDocumentProvider == null)
            return null;
        IDocument doc = sourceDocumentProvider.getDocument(getEditorInput());
        if ("".equals(doc.get().trim())) {
            doc.set("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<root></root>");
            sourceEditor.doSave(null);
        }
        return doc;
    }

    /**
     * Creates the pages of the multi-page editor.
     */
    protected void createPages() {
        try {
            sourceEditor = new XmlEditor();
            int index = addPage(sourceEditor, getEditorInput());
            setPageText(index, " 源 码 ");

            configPart = new WidgetConfigEditorPart(this);
            index = addPage(configPart, getEditorInput());
            setPageText(index, " 设 计 ");

            // The file is refreshed from disk at depth one before its document is read. A refresh
            // failure is printed and setup continues.
            IFile file = ((IFileEditorInput) getEditorInput()).getFile();
            try {
                // 同步磁盘和本地数据
                file.refreshLocal(IResource.DEPTH_ONE, null);
            } catch (CoreException e1) {
                e1.printStackTrace();
            }
            IDocument doc = ensureDocument();
            // The design part gets the document only after the blank-file check above.
            configPart.setDocument(doc);
            listenSourceChanges();
            if (!StudioPlugin2.getDefault().isXuiLocator()) {
                this.setActivePage(1);
            }

        } catch (PartInitException e) {
            ErrorDialog.openError(getSite().getShell(), "Error creating nested text xmlSourceEditor", null, e.getStatus());
        }
    }

    /**
     * The argument goes to selectAndReveal as a character offset with zero length, so a caller
     * passes an offset into the document.
     */
    public void gotoSource(int line) {
        setActiveEditor(sourceEditor);
        sourceEditor.selectAndReveal(line, 0);
    }

    /**
     * The <code>MultiPageEditorPart</code> implementation of this <code>IWorkbenchPart</code> method disposes all nested editors.
     * Subclasses may extend.
     */
    public void dispose() {
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        super.dispose();
        sourceEditor.dispose();
        configPart.dispose();
    }

    /**
     * Saves the multi-page editor's document.
     */
    public void doSave(IProgressMonitor monitor) {
        // Both branches clear the design part's dirty flag and save through page 0, which is
        // sourceEditor, so only the text editor writes the file. Nothing is saved when neither
        // part is dirty.
        if (configPart.isDirty() || sourceEditor.isDirty()) {
            if (getActivePage() == 0) {
                configPart.setDirty(false);
                sourceEditor.doSave(monitor);
            } else {
                configPart.setDirty(false);
                getEditor(0).doSave(monitor);
            }
        }
    }

    /**
     * Saves the multi-page editor's document as another file. Also updates the text for page 0's tab, and updates this multi-page editor's
     * input to correspond to the nested editor's.
     */
    public void doSaveAs() {
        // Tab 0 takes the new title, and this editor adopts the input produced by Save As.
        IEditorPart editor = getEditor(0);
        editor.doSaveAs();
        setPageText(0, editor.getTitle());
        setInput(editor.getEditorInput());
    }

    public void gotoMarker(IMarker marker) {
        setActivePage(0);
        IDE.gotoMarker(getEditor(0), marker);
    }

    /**
     * The <code>MultiPageEditorPart</code> implementation of this <code>IEditorPart</code> method initializes the editor
     * for the given input.
     */
    public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
        if (!(editorInput instanceof IFileEditorInput))
            throw new PartInitException("Invalid Input: Must be IFileEditorInput");
        setPartName(editorInput.getName());
        super.init(site, editorInput);
    }

    public boolean isSaveAsAllowed() {
        return true;
    }

    /**
     * The superclass switch runs first and the sync follows. Going to page 0 always clears
     * sourceChanged, so design-side rewrites never count as source edits. Going to page 1 reloads
     * the design part only if the source was edited since the last switch.
     */
    protected void pageChange(int newPageIndex) {
        super.pageChange(newPageIndex);
        // 如果是设计->源码，把新的数据写入源码编辑器
        if (newPageIndex == 0) {
            if (configPart.isDirty()) {
                TextFileDocumentProvider tdp = (TextFileDocumentProvider) sourceEditor.getDocumentProvider();
                // Re-setting the document to its own text fires documentChanged and so sets
                // sourceChanged; setCanSaveDocument marks the input savable for the next save.
                tdp.getDocument(getEditorInput()).set(tdp.getDocument(getEditorInput()).get());
                tdp.setCanSaveDocument(getEditorInput());
                sourceChanged = false;
            }
            // sourceChanged为true时表示源码已改变，如果源码没改变时不更新
            sourceChanged = false;
        } else if (newPageIndex == 1 && sourceChanged) {// 源码->设计，将源码编辑器的数据。
            // Goes through ensureDocument, so source text the user has emptied is seeded again
            // before the design part reloads.
            IDocument doc = ensureDocument();
            configPart.setDocument(doc);
            sourceChanged = false;
        }
    }

    /**
     * Closes all project files on project close.
     */
    public void resourceChanged(final IResourceChangeEvent event) {
        if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
            // Resource events can arrive off the UI thread, so the page lookup and closing are
            // posted to the display thread. For each page of this window, if the file's project is
            // the resource being closed, the editor for the source input is found and closed with
            // save set to true.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
                    for (int i = 0; i < pages.length; i++) {
                        if (((FileEditorInput) sourceEditor.getEditorInput()).getFile().getProject().equals(event.getResource())) {
                            IEditorPart editorPart = pages[i].findEditor(sourceEditor.getEditorInput());
                            pages[i].closeEditor(editorPart, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Attached once from createPages. Every change to the source document, including programmatic
     * sets, marks sourceChanged.
     */
    private void listenSourceChanges() {
        IDocument doc = sourceEditor.getDocumentProvider().getDocument(getEditorInput());
        doc.addDocumentListener(new IDocumentListener() {

            public void documentAboutToBeChanged(DocumentEvent event) {
            }

            public void documentChanged(DocumentEvent event) {
                sourceChanged = true;
            }

        });
    }
}
