/*
 * Three-page editor over one XML file: page 0 is the XmlEditor text source, page 1 the mapping
 * designer, page 2 the include/use designer. Pages 0 and 1 share the document from the source
 * editor's provider. A document listener raises sourceDirty so that the designer reloads when page
 * 1 is shown, and leaving the designer for page 0 marks the text savable. Saving goes through the
 * source editor after the designer's change checker; the include page saves itself and then
 * refreshes the parent folder. The editor listens to workspace changes from construction until
 * dispose, and closes itself when its project is about to close.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.include.IncludeAndUseEditorPart;
import com.callavel.studio.ui.editors.mapping.MappingEditorPart;

import java.util.EventObject;

import org.eclipse.core.resources.IContainer;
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

public class MappingEditor extends MultiPageEditorPart implements
		IResourceChangeListener {
	private XmlEditor sourceEditor;// 源码编辑器
	private MappingEditorPart mappingPart;// 映射设计器
	private IncludeAndUseEditorPart includePart;// 包含引用设计器
	/**
	 * Set by the document listener on every text change; cleared when the designer resyncs and
	 * after page 0 re-sets the document.
	 */
	private boolean sourceDirty = false;
	/**
	 * Folder holding the edited file; set in createPages and refreshed after include saves.
	 */
	private IContainer parentFolder;
	/**
	 * Set to true on the first visit to page 2.
	 */
	private boolean includeLoaded;

	/**
	 * Creates a multi-page xmlSourceEditor example.
	 */
	public MappingEditor() {
		super();
		// Paired with removeResourceChangeListener in dispose.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	public XmlEditor activeSourceEditor() {
		setActivePage(0);
		return sourceEditor;
	}

	/**
	 * Returns the source document, writing a default skeleton into it if it is empty.
	 */
	private IDocument ensureDocument() {
		IDocumentProvider documentProvider = sourceEditor.getDocumentProvider();
		// Returns null when the source editor has no provider yet; callers hand the result to
		// mappingPart.setDocument.
		if (documentProvider == null)
			return null;
		IDocument document = documentProvider.getDocument(getEditorInput());
		// Whitespace-only content counts as empty; the skeleton is written and saved at once (null
		// monitor), so the file on disk holds it too.
		if ("".equals(document.get().trim())) {
			document
					.set("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<model xmlns=\"http://www.callavel.com/model\">\r\n</model>");
			sourceEditor.doSave(null);
		}
		return document;
	}

	/**
	 * Creates page 0 (source).
	 */
	protected void createPages() {
		try {
			sourceEditor = new XmlEditor();
			// Pages get indices 0, 1, 2 in the order added, and pageChange and doSaveAs rely on
			// that order.
			int index = addPage(sourceEditor, getEditorInput());
			setPageText(index, " 源 码 ");
			// CreateEditor page 1 (design)
			mappingPart = new MappingEditorPart();
			int mppingIndex = addPage(mappingPart, getEditorInput());
			this.setPageText(mppingIndex, " 设 计 ");
			// The designer is handed the same document instance the source page edits.
			IDocument document = ensureDocument();
			mappingPart.setDocument(document);
			// 包含引用设计页
			includePart = new IncludeAndUseEditorPart();
			int includeIndex = this.addPage(includePart, getEditorInput());
			this.setPageText(includeIndex, "包含/引用");
			// 刷新文件夹
			IFile f = ((IFileEditorInput) getEditorInput()).getFile();
			try {
				// DEPTH_ONE refreshes the file and any direct children before its parent folder is
				// cached.
				f.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
			parentFolder = f.getParent();
			// 设置优先选项
			if (!StudioPlugin2.getDefault().isXuiLocator()) {
				setActivePage(1);
			}
			// Both listeners reach into objects created above, so they are attached only after all
			// pages exist.
			addSourceListener();
			addDataModelListener();
		} catch (PartInitException e) {
			ErrorDialog.openError(getSite().getShell(),
					"Error creating nested text xmlSourceEditor", null, e
							.getStatus());
		}
	}

	private void addDataModelListener() {
		mappingPart.getDataModel().addEditorDataModelChangedListener(
				new EditorDataModelChangedListener() {
					public void dataModelChanged(EventObject arg0) {
						DataModelChangedEvent event = (DataModelChangedEvent) arg0;
						// Type 1 is ignored; type 6 shows the source page and puts the caret at
						// the event position (zero-length selection).
						switch (event.getEventType()) {
						case 1:
							break;
						case 6:
							// 跳转到源码中的指定位置
							int position = event.getPosition();
							setActiveEditor(sourceEditor);
							sourceEditor.selectAndReveal(position, 0);
						default:
							break;
						}
					}
				});
	}

	/*
	 * (non-Javadoc) Method declared on IWorkbenchPart
	 */
	public void dispose() {
		// The workspace listener is removed first so no close request runs against disposed pages.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();
		sourceEditor.dispose();
		mappingPart.dispose();
		includePart.dispose();
	}

	/**
	 * Saves the multi-page xmlSourceEditor's document.
	 */
	public void doSave(IProgressMonitor monitor) {
		if (mappingPart.isDirty() || sourceEditor.isDirty()) {
			// When the checker reports a change, the user is asked; if they accept, the designer
			// is reloaded from the document and nothing is saved in this call.
			if (mappingPart.getChecker().isChanged()) {
				// 提示是否覆盖回退
				boolean b = mappingPart.messageDialog();
				if (b) {
					IDocument document = ensureDocument();
					mappingPart.setDocument(document);
				}
			} else {
				// Either way the designer's dirty flag is cleared, the source editor writes the
				// shared document, and the checker records the saved state.
				if (getActivePage() == 0) {
					mappingPart.setDirty(false);
					sourceEditor.doSave(monitor);
				} else {
					mappingPart.setDirty(false);
					sourceEditor.doSave(monitor);
				}
				mappingPart.getChecker().save();
			}
		}
		// 设计保存
		if (includePart.isDirty()) {
			includePart.doSave(monitor);
			includePart.setDirty(false);
			refreshContainer(monitor);
		}
	}

	/**
	 * Saves the multi-page xmlSourceEditor's document as another file. Also
	 * updates the text for page 0's tab, and updates this multi-page
	 * xmlSourceEditor's input to correspond to the nested xmlSourceEditor's.
	 */
	public void doSaveAs() {
		// Save As is delegated to the source page; its new title and input are then taken over by
		// this editor.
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
	 * This implementation checks that the input is an instance of
	 * <code>IFileEditorInput</code>.
	 */
	public void init(IEditorSite site, IEditorInput editorInput)
			throws PartInitException {
		// Rejected here because createPages casts the input to IFileEditorInput.
		if (!(editorInput instanceof IFileEditorInput)) {
			throw new PartInitException(
					"Invalid Input: Must be IFileEditorInput");
		}
		setPartName(editorInput.getName());
		super.init(site, editorInput);
	}

	/*
	 * (non-Javadoc) Method declared on ISaveablePart.
	 */
	public boolean isSaveAsAllowed() {
		return true;
	}

	/*
	 * (non-Javadoc) Method declared on MultiPageEditorPart
	 */
	protected void pageChange(int newPageIndex) {
		// 调用父类页面切换
		super.pageChange(newPageIndex);
		// super.pageChange runs first so the target page is already active.
		if (newPageIndex == 0) {
			if (mappingPart.isDirty()) {
				TextFileDocumentProvider tfdp = (TextFileDocumentProvider) sourceEditor
						.getDocumentProvider();
				IDocument doc = tfdp.getDocument(getEditorInput());
				// Re-setting the text to itself fires a change and marks the input savable, so
				// designer edits can be saved from page 0; that change also triggers the listener,
				// so sourceDirty is cleared again right after.
				doc.set(doc.get());
				tfdp.setCanSaveDocument(getEditorInput());
				sourceDirty = false;
			}
		} else if (newPageIndex == 1) {
			// The designer is rebuilt only when the text changed since the last sync.
			if (sourceDirty) {
				IDocument document = ensureDocument();
				mappingPart.setDocument(document);
				sourceDirty = false;
			}
		} else if (newPageIndex == 2) {
			// The include page reloads its file on every visit.
			includePart.loadFile();
			if (!includeLoaded) {
				includeLoaded = true;
			}
		}
	}

	/**
	 * Closes all project files on project close.
	 */
	public void resourceChanged(final IResourceChangeEvent event) {
		// Only PRE_CLOSE is handled; the close work is posted with asyncExec so it runs on the UI
		// thread.
		if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchPage[] pages = getSite().getWorkbenchWindow()
							.getPages();
					for (int i = 0; i < pages.length; i++) {
						// Closes this editor in every workbench page when the project being closed
						// owns its file; passing true lets unsaved changes be saved.
						if (((FileEditorInput) sourceEditor.getEditorInput())
								.getFile().getProject().equals(
										event.getResource())) {
							IEditorPart editorPart = pages[i]
									.findEditor(sourceEditor.getEditorInput());
							pages[i].closeEditor(editorPart, true);
						}
					}
				}
			});
		}
	}

	/**
	 * Adds a listener to the text xmlSourceEditor.
	 */
	private void addSourceListener() {
		sourceEditor.getDocumentProvider().getDocument(getEditorInput())
				.addDocumentListener(new IDocumentListener() {

					public void documentAboutToBeChanged(DocumentEvent event) {
					}

					public void documentChanged(DocumentEvent event) {
						sourceDirty = true;
					}

				});
	}

	/**
	 * 刷新所在文件夹
	 */
	private void refreshContainer(IProgressMonitor monitor) {
		try {
			// DEPTH_INFINITE refreshes everything under the folder; failures are printed, not
			// thrown to the caller.
			parentFolder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
