/*
 * A three-page editor for an XML model file: source text at index 0, a design page at index 1 and
 * an include/use page at index 2. The source and design pages share the one IDocument from the
 * source editor's document provider. A document listener sets sourceDirty, so that the next switch
 * to the design page parses the text again. Design-model events can ask for a save or a jump to a
 * source offset. The editor registers as a workspace listener in its constructor and unregisters
 * in dispose, and it closes itself when its project is about to close.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.action.ActionEditorPart;
import com.callavel.studio.ui.editors.include.IncludeAndUseEditorPart;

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

public class ActionEditor extends MultiPageEditorPart implements
		IResourceChangeListener {

	/** The text editor used in page 0. */
	private XmlEditor sourceEditor;

	private ActionEditorPart designPart;

	private IncludeAndUseEditorPart includePart;

	/**
	 * Set by the document listener on any text edit, and cleared once the design page has parsed
	 * the text again or has pushed its own state into the text.
	 */
	private boolean sourceDirty = false;

	/**
	 * Parent folder of the edited file, refreshed in full depth after the include page saves.
	 */
	private IContainer container;
	private boolean includeLoaded;

	/**
	 * Creates the editor and registers it as a workspace resource change listener.
	 */
	public ActionEditor() {
		super();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	public XmlEditor activeSourceEditor() {
		// Switches to the source tab before handing out the editor, so callers act on the page the
		// user sees.
		setActivePage(0);
		return sourceEditor;
	}

	/**
	 * Returns the shared source document and returns null while the provider is not yet set. When
	 * the text is empty or only whitespace, it writes and saves a minimal XML skeleton with an
	 * empty model root, so that the design page always parses at least a root element.
	 */
	private IDocument prepareDocument() {
		IDocumentProvider docProvider = sourceEditor.getDocumentProvider();
		if (docProvider == null) {
			return null;
		}
		IDocument document = docProvider.getDocument(getEditorInput());
		if ("".equals(document.get().trim())) {
			document
					.set("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
							+ "<model xmlns=\"http://www.callavel.com/model\">\r\n</model>");
			sourceEditor.doSave(null);
		}
		return document;

	}

	/**
	 * Creates the pages of the multi-page editor.
	 */
	protected void createPages() {
		try {
			// 创建源码编辑页
			sourceEditor = new XmlEditor();
			// The source page must be added first: addPage initializes it against the input, and
			// prepareDocument below needs its document provider.
			int index = addPage(sourceEditor, getEditorInput());
			setPageText(index, " 源 码 ");

			// 创建设计器编辑页
			designPart = new ActionEditorPart();
			index = addPage(designPart, getEditorInput());
			setPageText(index, " 设 计 ");

			// The cast holds because init rejects any input that is not an IFileEditorInput.
			IFile file = ((IFileEditorInput) getEditorInput()).getFile();
			try {
				// Depth 1 is IResource.DEPTH_ONE; it syncs the workspace with the file on disk
				// before the document is read.
				file.refreshLocal(1, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
			container = file.getParent();
			IDocument document = prepareDocument();
			designPart.setDocument(document);

			includePart = new IncludeAndUseEditorPart();
			index = addPage(includePart, getEditorInput());
			setPageText(index, "包含/引用");

			// The listener is attached only after prepareDocument, so writing the skeleton into an
			// empty file does not set sourceDirty.
			listenSourceChanges();
			listenDataModel();

			// When this check is false the editor opens on the design tab; otherwise it stays on
			// the page chosen by the base class.
			if (!StudioPlugin2.getDefault().isXuiLocator())
				setActivePage(1); // 初始化显示设计页

		} catch (PartInitException e) {
			ErrorDialog.openError(getSite().getShell(),
					"Error creating nested text xmlSourceEditor", null, e
							.getStatus());
		}
	}

	/**
	 * Routes design-model events: SAVECODE runs the normal save path, and GOTOSOURCECODE brings up
	 * the source page with the caret at the offset the event carries. Any other type is ignored.
	 */
	private void listenDataModel() {
		designPart.getDataModel().addEditorDataModelChangedListener(new EditorDataModelChangedListener() {
			public void dataModelChanged(EventObject event) {
				DataModelChangedEvent e = (DataModelChangedEvent) event;
				int eventType = e.getEventType();
				switch (eventType) {
				case DataModelChangedEvent.SAVECODE:
					doSave(null);
					break;
				case DataModelChangedEvent.GOTOSOURCECODE:
					int position = e.getPosition();
					setActiveEditor(sourceEditor);
					sourceEditor.selectAndReveal(position, 0);
					break;
				default:
					break;
				}

			}
		});
	}

	/**
	 * The <code>MultiPageEditorPart</code> implementation of this
	 * <code>IWorkbenchPart</code> method disposes all nested editors.
	 * Subclasses may extend.
	 */
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();
		sourceEditor.dispose();
		designPart.dispose();
		includePart.dispose();
	}

	/**
	 * Saves the multi-page editor's document.
	 */
	public void doSave(IProgressMonitor monitor) {
		// When the checker reports a change, the user is asked through the design part's dialog,
		// and on a true answer the design page is rebuilt from the current text. Otherwise the
		// text editor saves the shared document and the design dirty flag is cleared, because
		// design edits live in that same document.
		if (designPart.isDirty() || sourceEditor.isDirty()) {
			// 判断保存的是源码还是设计
			if (designPart.getChecker().isChanged()) {
				if (designPart.messageDialog()) {
					// 解析源文件到设计器
					IDocument document = prepareDocument();
					designPart.setDocument(document);
				}
			} else {

				if (getActivePage() == 0) {
					designPart.setDirty(false);
					sourceEditor.doSave(monitor);
				} else {
					designPart.setDirty(false);
					// Page 0 is sourceEditor, so both branches save the same text editor.
					getEditor(0).doSave(monitor);
				}
				// Records the saved state in the checker, so its isChanged check has a new
				// baseline for the next save.
				designPart.getChecker().save();
			}
		}

		if (includePart.isDirty()) {
			includePart.doSave(monitor);
			includePart.setDirty(false);
			// The include part saves independently of the text; the container refresh makes the
			// files it wrote visible to the workspace.
			refreshContainer(monitor);

		}
	}

	/**
	 * Saves the multi-page editor's document as another file. Also updates the
	 * text for page 0's tab, and updates this multi-page editor's input to
	 * correspond to the nested editor's.
	 */
	public void doSaveAs() {
		// Delegates to the source editor, then takes on its new title and input, so this editor
		// follows the file chosen in the dialog.
		IEditorPart editor = getEditor(0);
		editor.doSaveAs();
		setPageText(0, editor.getTitle());
		setInput(editor.getEditorInput());
	}

	/*
	 * Shows the marker in the source page.
	 */
	public void gotoMarker(IMarker marker) {
		// Activates the source page first so the marker is shown in the visible text editor.
		setActivePage(0);
		IDE.gotoMarker(getEditor(0), marker);
	}

	/**
	 * The <code>ActionEditor</code> implementation of this method
	 * checks that the input is an instance of <code>IFileEditorInput</code>.
	 */
	public void init(IEditorSite site, IEditorInput editorInput)
			throws PartInitException {
		// Non-file inputs are refused here because createPages casts the input to IFileEditorInput
		// to reach the file and its parent.
		if (!(editorInput instanceof IFileEditorInput))
			throw new PartInitException("Invalid Input: Must be IFileEditorInput");
		setPartName(editorInput.getName());
		super.init(site, editorInput);
	}

	/*
	 * (non-Javadoc) Method declared on IEditorPart.
	 */
	public boolean isSaveAsAllowed() {
		return true;
	}

	/*
	 * 切换页
	 */
	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		if (newPageIndex == 0) { // 源码页
			if (designPart.isDirty()) {
				// 通过设计信息给sourceEditor文档添加脏标识
				TextFileDocumentProvider docProvider = (TextFileDocumentProvider) sourceEditor
						.getDocumentProvider();
				// Writing the document's own text back into it fires a change, which lets the
				// provider treat the document as modified and savable after design edits. That
				// write also triggers the source listener, so sourceDirty is reset afterwards to
				// avoid a needless parse on the way back to the design page.
				docProvider
						.getDocument(getEditorInput())
						.set(
								docProvider.getDocument(getEditorInput())
										.get());
				docProvider.setCanSaveDocument(getEditorInput());
				sourceDirty = false;
			}
			sourceDirty = false;
		} else if (newPageIndex == 1) { // 设计页
			// The document is parsed again only when the text was edited since the last parse.
			if (sourceDirty) {
				IDocument document = prepareDocument();
				designPart.setDocument(document);
				sourceDirty = false;
			}
		} else if (newPageIndex == 2) { // 包含页
			// The include page reloads its file on every visit to this tab.
			includePart.loadFile();
			if (!includeLoaded) {
				includeLoaded = true;
			}
		}

	}

	/*
	 * (non-Javadoc) Method declared on IResourceChangeListener
	 */
	public void resourceChanged(final IResourceChangeEvent event) {
		// Reacts only to PRE_CLOSE, whose resource is the project about to close. The close runs
		// through Display.asyncExec, because resource notifications can arrive off the UI thread
		// while closing an editor needs it. closeEditor is called with save set to true.
		if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchPage[] pages = getSite().getWorkbenchWindow()
							.getPages();
					for (int i = 0; i < pages.length; i++) {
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

	private void listenSourceChanges() {
		IDocument document = sourceEditor.getDocumentProvider().getDocument(
				getEditorInput());
		document.addDocumentListener(new IDocumentListener() {
			public void documentAboutToBeChanged(DocumentEvent event) {
			}

			public void documentChanged(DocumentEvent event) {
				sourceDirty = true;
			}
		});
	}

	/**
	 * Refreshes the whole subtree under the file's parent; on failure the trace is printed and the
	 * save still completes.
	 */
	private void refreshContainer(IProgressMonitor monitor) {
		try {
			container.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
