/*
 * Provides a two-page workbench editor over one workspace file: page 0 is a text XML editor and
 * page 1 is an include/use design part, and both are given the same editor input. createPages
 * builds the source page, refreshes the file, remembers its parent folder and fills an empty
 * document with a default XML skeleton before it adds the design page. The design page opens first
 * unless the plugin reports the locator preference. Switching to page 1 reloads the design part,
 * and each save writes whichever pages are dirty. The editor listens for workspace resource
 * changes from construction until dispose and closes itself when its project is about to close.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.include.IncludeAndUseEditorPart;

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
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class IncludeUseEditor extends MultiPageEditorPart implements
		IResourceChangeListener {
	private XmlEditor sourceEditor;// 源码编辑器
	private IncludeAndUseEditorPart designPart;// 包含引用设计器
	private IContainer parentFolder;

	/**
	 * Creates a multi-page xmlSourceEditor example.
	 */
	public IncludeUseEditor() {
		super();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	/**
	 * Switches to the source page before returning it, so callers receive the text editor already
	 * visible.
	 */
	public XmlEditor activeSourceEditor() {
		setActivePage(0);
		return sourceEditor;
	}

	/**
	 * Returns the source document, writing a default skeleton into it if it is empty.
	 */
	private IDocument ensureDocument() {
		// A provider is only present once the text editor has its input, so calling this earlier
		// yields null rather than a document.
		IDocumentProvider documentProvider = sourceEditor.getDocumentProvider();
		if (documentProvider == null)
			return null;
		IDocument document = documentProvider.getDocument(getEditorInput());
		// Content made only of whitespace counts as empty; the skeleton is written and saved at
		// once, so the file on disk stops being empty before the design page is created.
		if ("".equals(document.get().trim())) {
			document
					.set("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<model xmlns=\"http://www.callavel.com/model\">\r\n</model>");
			sourceEditor.doSave(null);
		}
		return document;
	}

	/**
	 * CreateEditor page 1 (source).
	 */
	protected void createPages() {
		try {
			sourceEditor = new XmlEditor();
			// The source page must be index 0 because activeSourceEditor, doSaveAs and gotoMarker
			// all address page 0 by index.
			int index = addPage(sourceEditor, getEditorInput());
			setPageText(index, " 源 码 ");
			// 刷新文件夹
			IFile f = ((IFileEditorInput) getEditorInput()).getFile();
			try {
				// Syncs the workspace's view of the file with disk before its document is checked;
				// a failure is only printed and page creation continues.
				f.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException e1) {
				e1.printStackTrace();
			}
			// Kept for refreshContainer, which refreshes this folder's whole subtree after a
			// design save.
			parentFolder = f.getParent();
			// Runs before the design page is added, so the design part never opens over an empty
			// file.
			ensureDocument();
			// CreateEditor page 2 (graphical views)
			designPart = new IncludeAndUseEditorPart();
			int index2 = addPage(designPart, getEditorInput());
			setPageText(index2, " 设 计 ");
			// 添加文本编辑器监听器
			addSourceListener();
			// 初始化设计器
			initDesignPage();
			// 设置优先选项
			if (!StudioPlugin2.getDefault().isXuiLocator()) {
				// Index 1 is the design page; with the locator preference set, the source page
				// stays in front.
				setActivePage(1);
			}
		} catch (PartInitException e) {
			// A failure in any page creation is reported in a dialog, and pages added before the
			// failure remain.
			ErrorDialog.openError(getSite().getShell(),
					"Error creating nested text xmlSourceEditor", null, e
							.getStatus());
		}
	}

	private void initDesignPage() {
	}

	/*
	 * (non-Javadoc) Method declared on IWorkbenchPart
	 */
	public void dispose() {
		// Unregistered first so no resource events reach the editor while its pages are being
		// disposed.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();
		sourceEditor.dispose();
		designPart.dispose();
	}

	/**
	 * Saves the multi-page xmlSourceEditor's document.
	 */
	public void doSave(IProgressMonitor monitor) {
		// 源码保存
		if (sourceEditor.isDirty()) {
			sourceEditor.doSave(monitor);
		}
		// 设计保存
		if (designPart.isDirty()) {
			designPart.doSave(monitor);
			// The design part's dirty flag is cleared explicitly once its save returns.
			designPart.setDirty(false);
			// Refreshes the folder containing the file to full depth, so the workspace picks up
			// what the design save changed on disk.
			refreshContainer(monitor);
		}
	}

	/**
	 * Saves the multi-page xmlSourceEditor's document as another file. Also
	 * updates the text for page 0's tab, and updates this multi-page
	 * xmlSourceEditor's input to correspond to the nested xmlSourceEditor's.
	 */
	public void doSaveAs() {
		// Save As works only through the source page; its new input then becomes this editor's
		// input, and its title becomes the tab text.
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
		// This check lets createPages and resourceChanged cast the input to a file input without
		// further checks.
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
		// The design part is reloaded on every switch to page 1, whether or not the source text
		// changed.
		if (newPageIndex == 1) {
			designPart.reLoadFile();
		}
	}

	/**
	 * Closes all project files on project close.
	 */
	public void resourceChanged(final IResourceChangeEvent event) {
		// Only pre-close events are handled, and the work is posted to the UI thread because
		// resource events can arrive on other threads.
		if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchPage[] pages = getSite().getWorkbenchWindow()
							.getPages();
					for (int i = 0; i < pages.length; i++) {
						// Checks on every workbench page whether the closing project is this
						// file's project, and if it is, closes this file's editor there with its
						// save flag set.
						if (((FileEditorInput) sourceEditor.getEditorInput())
								.getFile().getProject().equals(
										event.getResource())) {
							IEditorPart editorPart = pages[i].findEditor(sourceEditor.getEditorInput());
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
					}

				});
	}

	/**
	 * 刷新所在文件夹
	 */
	private void refreshContainer(IProgressMonitor monitor) {
		try {
			// A refresh failure is only printed, so the save itself still counts as done.
			parentFolder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
