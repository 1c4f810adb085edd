/*
 * Hosts two nested pages over one editor input: an XML source page at index 0 and an ontology
 * design page at index 1, which is built around the same IDocument. A document listener sets
 * sourceChanged on every source edit, and pageChange uses that flag to hand the text to the design
 * page when moving from source to design. Moving the other way, or saving from the design page,
 * re-sets the source document to its own text and marks it savable. Model events from the design
 * page can resync the source, jump to a source offset or trigger a save. Saves may reload mapping
 * or action data and then refresh the folder two levels above the file.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.ontology.OntologyEditorPart;
import com.callavel.studio.util.OS;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.internal.resources.File;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class PlmInfoModelEditor extends MultiPageEditorPart implements IResourceChangeListener {

    private XmlEditor sourceEditor;
    private OntologyEditorPart designEditor;
    Set<Integer> selectedIndices = new HashSet<Integer>();
    boolean modified = false;
    private IContainer resourceFolder;
    /**
     * Set by the document listener on any source edit. Cleared whenever the two pages have been
     * brought back in line, so the design page reloads only after the source text has changed.
     */
    private boolean sourceChanged = false;

    /**
     * Index of the page last passed to pageChange. It starts at 1, so a first switch to page 1 is
     * not treated as coming from the source page.
     */
    int currentPage = 1;

    /**
     * Creates a multi-page editor example.
     */
    public PlmInfoModelEditor() {
        super();
        // Registered for the editor's whole life and removed again in dispose.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
    }

    /**
     * Switches to the source page before returning the nested XML editor.
     */
    public XmlEditor activeStellaEditor() {
        setActivePage(0);
        return sourceEditor;
    }

    /**
     * Called from createPages after the source page is added, so the provider already holds the
     * document for this input. The listener stays attached and flags programmatic sets as well as
     * typing.
     */
    private void listenSourceChanges() {
        IDocument doc = sourceEditor.getDocumentProvider().getDocument(getEditorInput());
        doc.addDocumentListener(new IDocumentListener() {

            @Override
            public void documentAboutToBeChanged(DocumentEvent event) {
            }

            @Override
            public void documentChanged(DocumentEvent event) {
                sourceChanged = true;
            }

        });
    }

    /**
     * Returns null when the source editor has no provider. A document that is empty or holds only
     * whitespace is replaced by a minimal XML model skeleton and saved at once, so the design page
     * is never handed blank text.
     */
    private IDocument ensureDocument() {
        IDocumentProvider sourceDocumentProvider = sourceEditor.getDocumentProvider();
        if (sourceDocumentProvider == null)
            return null;
        IDocument doc = sourceDocumentProvider.getDocument(getEditorInput());
        if ("".equals(doc.get().trim())) {
            doc.set("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<model xmlns=\"http://www.callavel.com/model\">\r\n</model>");
            sourceEditor.doSave(null);
        }
        return doc;
    }

    /**
     * Creates the pages of the multi-page editor.
     */
    @Override
    protected void createPages() {
        try {
            sourceEditor = new XmlEditor();
            int index = addPage(sourceEditor, getEditorInput());
            setPageText(index, " 源 码 ");

            IDocument doc = ensureDocument();

            // The design page receives the document object returned above, so both pages work on
            // the same content.
            designEditor = new OntologyEditorPart(doc, this);
            index = addPage(designEditor, getEditorInput());
            setPageText(index, " 设 计 ");
            if (OS.isWindows) {

            }

            // Stores the file's grandparent container; for a file a/b/c.xml that is folder a, and
            // refreshContainer later refreshes everything under it. The cast holds because init
            // rejects other inputs.
            resourceFolder = ((IFileEditorInput) getEditorInput()).getFile().getParent().getParent();
            // The design page is brought to front unless the plugin reports locator mode, in which
            // case the source page, added first, stays active.
            if (!StudioPlugin2.getDefault().isXuiLocator()) {
                this.setActivePage(1);
            }
            listenSourceChanges();
            listenDataModel();
            // Cleared after all setup so that building the pages does not leave the design page
            // marked dirty.
            designEditor.setDirty(false);

        } catch (PartInitException e) {
            ErrorDialog.openError(getSite().getShell(), "Error creating nested text editor", null, e.getStatus());
        }
    }

    /**
     * Reacts to the design page's data-model events by numeric type. Type 5 re-sets the source
     * text to itself, marks it savable and clears sourceChanged. Type 6 activates the source
     * editor and selects the event's position with zero length. Type 7 saves the whole editor.
     * Types 1 to 4 take no action here.
     */
    private void listenDataModel() {

        designEditor.getDataModel().addEditorDataModelChangedListener(new EditorDataModelChangedListener() {

            @Override
            public void dataModelChanged(EventObject e) {
                DataModelChangedEvent dme = (DataModelChangedEvent) e;
                int eventID = dme.getEventType();
                if (eventID == 1 || eventID == 3) {
                } else if (eventID == 2) {
                    String oldName = dme.getConceptName();
                    String oldRename = dme.getRelationName();
                    String newRename = dme.getNewRelationName();
                    if (oldName == null) {
                        if (oldRename == null || newRename == null || oldRename.equals("") || newRename.equals("")) {
                        } else {
                        }
                    } else {
                        String newName = dme.getNewConceptName();
                        if (newName == null || newName.equals("")) {
                        } else {
                        }
                    }
                } else if (eventID == 5) {
                    TextFileDocumentProvider tdp = (TextFileDocumentProvider) sourceEditor.getDocumentProvider();
                    // Setting the document to its own text still fires documentChanged, which sets
                    // sourceChanged; that is why the flag is cleared afterwards.
                    // setCanSaveDocument marks the input savable so a later save writes it.
                    tdp.getDocument(getEditorInput()).set(tdp.getDocument(getEditorInput()).get());
                    tdp.setCanSaveDocument(getEditorInput());
                    sourceChanged = false;

                } else if (eventID == 6) {
                    int line = dme.getPosition();
                    PlmInfoModelEditor.this.setActiveEditor(sourceEditor);
                    sourceEditor.selectAndReveal(line, 0);
                } else if (eventID == 7) {
                    doSave(null);
                }

            }

        });
    }

    @Override
    public void dispose() {
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        super.dispose();
        designEditor.dispose();
        sourceEditor.dispose();
    }

    /**
     * type comes from mappingActionFileIsChanged: 1 reloads mapping data, 2 action data, 3 both,
     * and any other value skips to the tail. With a monitor, the boolean from messageDialog
     * decides whether the reload runs; with pm null it always runs. Every path ends by clearing
     * and saving the design page and refreshing the container, so type 0 still saves and
     * refreshes.
     */
    private void loadDataForMode(int type, IProgressMonitor pm) {
        switch (type) {
        case 1:
            boolean result = false;
            if (pm != null) {
                result = designEditor.getMainPanel().messageDialog("映射文件");
            } else {
                result = true;
            }
            if (result) {
                designEditor.getMainPanel().getContainerPanel().initMappingDataModel();
                designEditor.getMainPanel().getContainerPanel().initMapping();
                designEditor.getMainPanel().getContainerPanel().loadMappingData(true);
            }
            break;
        case 2:
            boolean result2 = false;
            if (pm != null) {
                result2 = designEditor.getMainPanel().messageDialog("动作文件");
            } else {
                result2 = true;
            }
            if (result2) {
                designEditor.getMainPanel().getContainerPanel().initActionDataModel();
                designEditor.getMainPanel().getContainerPanel().initAction();
                designEditor.getMainPanel().getContainerPanel().loadActionData();
            }
            break;
        case 3:
            boolean result3 = false;
            if (pm != null) {
                result3 = designEditor.getMainPanel().messageDialog("映射文件和动作文件");
            } else {
                result3 = true;
            }
            if (result3) {
                designEditor.getMainPanel().getContainerPanel().initMappingDataModel();
                designEditor.getMainPanel().getContainerPanel().initMapping();
                designEditor.getMainPanel().getContainerPanel().loadMappingData(true);
                designEditor.getMainPanel().getContainerPanel().initActionDataModel();
                designEditor.getMainPanel().getContainerPanel().initAction();
                designEditor.getMainPanel().getContainerPanel().loadActionData();
            }

            break;
        default:
            break;
        }

        designEditor.setDirty(false);
        designEditor.doSave(pm);
        refreshContainer(pm);
    }

    /**
     * Saves the multi-page editor's document.
     */
    @Override
    public void doSave(IProgressMonitor pm) {
        // Does nothing unless one of the pages is dirty. From the source page the text is saved
        // first and the data reload follows. From the design page the reload comes first, and only
        // if the design page is dirty; the source document is then re-set and marked savable, so
        // saving page 0 writes it.
        TextFileDocumentProvider tdp = (TextFileDocumentProvider) sourceEditor.getDocumentProvider();
        if (designEditor.isDirty() || sourceEditor.isDirty()) {

            if (getActivePage() == 0) {
                getEditor(0).doSave(pm);
                loadDataForMode(designEditor.getMainPanel().getContainerPanel().mappingActionFileIsChanged(), pm);
            } else {

                if (designEditor.isDirty()) {
                    loadDataForMode(designEditor.getMainPanel().getContainerPanel().mappingActionFileIsChanged(), pm);
                }
                tdp.getDocument(getEditorInput()).set(tdp.getDocument(getEditorInput()).get());
                tdp.setCanSaveDocument(getEditorInput());
                getEditor(0).doSave(pm);
            }
        }
        if (OS.isWindows) {
        }

    }

    @Override
    public void doSaveAs() {
        // Delegates to the source editor, then copies its new title to tab 0 and adopts the input
        // produced by Save As.
        IEditorPart editor = getEditor(0);
        editor.doSaveAs();
        setPageText(0, editor.getTitle());
        setInput(editor.getEditorInput());
    }

    /**
     * Markers are resolved in the source page, so it is activated before navigation.
     */
    public void gotoMarker(IMarker marker) {
        setActivePage(0);
        IDE.gotoMarker(getEditor(0), marker);
    }

    /**
     * The <code>MultiPageEditorPart</code> implementation of this <code>IEditorPart</code> method initializes the
     * editor for the given input.
     */
    @Override
    public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
        // Only file-backed inputs are accepted; createPages relies on this when it casts to
        // IFileEditorInput.
        if (!(editorInput instanceof IFileEditorInput))
            throw new PartInitException("Invalid Input: Must be IFileEditorInput");
        setPartName(editorInput.getName());
        super.init(site, editorInput);
    }

    @Override
    public boolean isSaveAsAllowed() {
        return true;
    }

    @Override
    protected void pageChange(int newPageIndex) {
        // Syncs before the switch. Entering page 0 with a dirty design page re-sets the source
        // document and marks it savable. Entering page 1 directly from page 0 after source edits
        // hands the current source document to the design page.
        if (newPageIndex == 0) {// designer->source
            if (designEditor.isDirty()) {
                TextFileDocumentProvider tdp = (TextFileDocumentProvider) sourceEditor.getDocumentProvider();
                tdp.getDocument(getEditorInput()).set(tdp.getDocument(getEditorInput()).get());
                tdp.setCanSaveDocument(getEditorInput());
                sourceChanged = false;
            }
        } else {// source->designer
            if (currentPage == 0 && newPageIndex == 1 && sourceChanged) {
                IDocumentProvider sddp = sourceEditor.getDocumentProvider();
                designEditor.setDocument(sddp.getDocument(getEditorInput()));
                sourceChanged = false;
            }

        }
        // The graphics designer is shown only when the new page index is 2.
        boolean b = newPageIndex == 2;
        designEditor.getMainPanel().getOntologyContainerPanel().setShowGraphicsDesigner(b);

        // Updated before the superclass switch so that the next call sees this page as its origin.
        currentPage = newPageIndex;
        try {
            super.pageChange(newPageIndex);
        } catch (Exception e) {
        }

    }

    @Override
    public void resourceChanged(IResourceChangeEvent event) {

        if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {

        }

    }

    public static IEditorPart openFileInEditor(String filePath, String editorId) {
        // Builds a file handle for the workspace path, which need not exist yet, and opens it in
        // the active page. An editor matching both the editor id and the input is reused rather
        // than duplicated. Returns null if opening fails.
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        File file = (File) ((Workspace) ResourcesPlugin.getWorkspace()).newResource(new Path(filePath),
                IResource.FILE);
        try {
            return page.openEditor(new FileEditorInput(file), editorId, true, IWorkbenchPage.MATCH_ID
                    | IWorkbenchPage.MATCH_INPUT);
        } catch (PartInitException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Refreshes the whole tree under resourceFolder so that changes on disk below it become
     * visible in the workspace. Failures are only printed.
     */
    private void refreshContainer(IProgressMonitor monitor) {
        try {
            resourceFolder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
        } catch (CoreException e) {
            e.printStackTrace();
        }
    }
}
