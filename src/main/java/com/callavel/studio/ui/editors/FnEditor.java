/*
 * Hosts an XML file in three tabs: a source editor, a designer, and an include/use editor. The
 * designer and source tabs share the source editor's document. A document listener and the
 * page-switch handler keep them in step by reloading the designer only after the source text has
 * changed. Design-model events can jump to a position in the source or trigger a save. Saving the
 * include tab refreshes the file's parent folder so that files it wrote show up in the workspace.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.fn.FnEditorPart;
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

public class FnEditor extends MultiPageEditorPart implements IResourceChangeListener {

	/** 源码编辑器 */
	private XmlEditor sourceEditor;
	/** 设计器编辑器 */
	private FnEditorPart designEditor;
	/**
	 * Third tab. It is saved separately from the source document and reloads its own data each
	 * time its tab is shown.
	 */
	private IncludeAndUseEditorPart includeEditor;
	/** 源码的ischanged状态 */
	private boolean sourceChanged = false;

	/**
	 * Parent folder of the edited file, captured in createPages and refreshed in full after the
	 * include tab saves.
	 */
	private IContainer container;

	/**
	 * Creates a multi-page xmlSourceEditor.
	 */
	public FnEditor() {
		super();
		// The workspace listener lets the editor close itself when its project closes. It is
		// removed again in dispose.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	/**
	 * 开启源码编辑器
	 */
	public XmlEditor activeSourceEditor() {
		setActivePage(0);
		return sourceEditor;
	}

	/**
	 * 源码编辑器的IDocument
	 * 
	 * @return
	 */
	private IDocument getSourceDocument() {
		IDocumentProvider dp = sourceEditor.getDocumentProvider();
		if (dp == null)
			return null;
		IDocument doc = dp.getDocument(getEditorInput());
		// A blank or whitespace-only file is filled with an empty model root and saved at once, so
		// the designer never receives an empty document.
		if ("".equals(doc.get().trim())) {
			doc.set("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + "<model xmlns=\"http://www.callavel.com/model\">\r\n" + "</model>");
			sourceEditor.doSave(null);
		}
		return doc;
	}

	/**
	 * Creates the pages of the multi-page xmlSourceEditor.
	 */
	protected void createPages() {
		try {
			sourceEditor = new XmlEditor();
			// Page indexes follow the order of addPage: 0 is source, 1 is design, 2 is
			// include/use. pageChange, doSave and gotoMarker all rely on these numbers.
			int index = addPage(sourceEditor, getEditorInput());
			setPageText(index, " 源 码 ");

			designEditor = new FnEditorPart();
			index = addPage(designEditor, getEditorInput());
			setPageText(index, " 设 计 ");

			// This cast relies on init having rejected any input that is not a file input.
			IFile inputFile = ((IFileEditorInput) getEditorInput()).getFile();
			try {
				inputFile.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException ce) {
				ce.printStackTrace();
			}
			container = inputFile.getParent();

			// 设置设计器编辑的document
			IDocument doc = getSourceDocument();
			designEditor.setDocument(doc);
			
			includeEditor = new IncludeAndUseEditorPart();
			index = addPage(includeEditor, getEditorInput());
			setPageText(index, "包含/引用");

			// 通过监听document的改动情况，来判断是否需要刷新源码编辑器
			listenDocumentChanges();
			bindDataModelListener();

			if (!StudioPlugin2.getDefault().isXuiLocator())
				setActivePage(1);
		} catch (PartInitException e) {
			ErrorDialog.openError(getSite().getShell(), "Error creating nested text xmlSourceEditor", null, e.getStatus());
		}
	}

	private void bindDataModelListener() {

		// Only event types 6 (go to element) and 7 (save) do anything. All other types are
		// accepted and ignored.
		designEditor.getDataModel().addEditorDataModelChangedListener(new EditorDataModelChangedListener() {
			public void dataModelChanged(EventObject e) {
				DataModelChangedEvent event = (DataModelChangedEvent) e;
				int eventType = event.getEventType();
				switch (eventType) {
				case 0:// 创建
					break;
				case 1:// 属性变化
				{
					break;
				}
				case 2:// 子类创建
				{
					break;
				}
				case 3:// 父元素改变
				{
					break;
				}
				case 4:// 从树中删除
				{
					break;
				}
				case 5:// 删除
				{
					break;
				}
				case 6:// 转至element
				{
					int position = event.getPosition();
					setActiveEditor(sourceEditor);
					// A zero-length selection at the event's offset places the caret on the
					// element and scrolls it into view.
					sourceEditor.selectAndReveal(position, 0);
					break;
				}
				case 7:// 保存
				{
					doSave(null);
					break;
				}
				}
			}
		});
	}

	/**
	 * 释放编辑器资源
	 */
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();
		// The nested editors are disposed explicitly after the multi-page part itself.
		sourceEditor.dispose();
		designEditor.dispose();
		includeEditor.dispose();
	}

	/**
	 * Saves the multi-page xmlSourceEditor's document.
	 */
	public void doSave(IProgressMonitor monitor) {
		// A dirty designer is written by saving the source editor, since both edit the same
		// document. The designer's dirty flag is cleared first.
		if (designEditor.isDirty() || sourceEditor.isDirty()) {
			if (getActivePage() == 0) {
				designEditor.setDirty(false);
				sourceEditor.doSave(monitor);
			} else {
				designEditor.setDirty(false);
				getEditor(0).doSave(monitor);
			}
		}
		if (includeEditor.isDirty()) {
			includeEditor.doSave(monitor);
			includeEditor.setDirty(false);
			// The include tab may write other files, so the whole parent folder is refreshed at
			// infinite depth.
			refreshContainer(monitor);
		}

	}

	/**
	 * Saves the multi-page xmlSourceEditor's document as another file. Also
	 * updates the text for page 0's tab, and updates this multi-page
	 * xmlSourceEditor's input to correspond to the nested xmlSourceEditor's.
	 */
	public void doSaveAs() {
		IEditorPart editor = getEditor(0);
		editor.doSaveAs();
		// After Save As, the tab text and this editor's input follow the nested source editor's
		// new file.
		setPageText(0, editor.getTitle());
		setInput(editor.getEditorInput());
	}

	/*
	 * (non-Javadoc) Method declared on IEditorPart
	 */
	public void gotoMarker(IMarker marker) {
		setActivePage(0);
		IDE.gotoMarker(getEditor(0), marker);
	}

	/**
	 * Checks that the input is an instance of <code>IFileEditorInput</code>.
	 */
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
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

	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		if (newPageIndex == 0) {
			if (designEditor.isDirty()) {
				TextFileDocumentProvider dp = (TextFileDocumentProvider) this.sourceEditor.getDocumentProvider();
				// Setting the document to its own text fires change events so the source view
				// picks up the designer's edits. setCanSaveDocument then marks it savable.
				dp.getDocument(getEditorInput()).set(dp.getDocument(getEditorInput()).get());// 刷新数据
				dp.setCanSaveDocument(getEditorInput());
				sourceChanged = false;
			}
			// This reset comes after the set call above, because that call fires the document
			// listener, which sets the flag to true.
			sourceChanged = false;
		} else if (newPageIndex == 1) {

			// The designer is rebuilt from the source only when the text was edited since it was
			// last loaded. For example, switching tabs with no typing keeps the designer's current
			// state.
			if (sourceChanged) {
				IDocument doc = getSourceDocument();
				designEditor.setDocument(doc);
				sourceChanged = false;
			}
		} else if (newPageIndex == 2) {

			includeEditor.loadFile();
			if (!loaded) {
				loaded = true;
			}
		}
	}

	public void resourceChanged(final IResourceChangeEvent event) {
		if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {

			// Resource events may arrive off the UI thread, so closing editors is posted to the
			// display thread.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
					for (int i = 0; i < pages.length; i++) {
						// PRE_CLOSE carries the closing project. The editor closes itself, saving
						// first, only when its file belongs to that project.
						if (((FileEditorInput) sourceEditor.getEditorInput()).getFile().getProject().equals(event.getResource())) {
							IEditorPart editorPart = pages[i].findEditor(sourceEditor.getEditorInput());
							pages[i].closeEditor(editorPart, true);
						}
					}
				}
			});

		}
	}

	private void listenDocumentChanges() {
		IDocumentProvider dp = sourceEditor.getDocumentProvider();
		dp.getDocument(getEditorInput()).addDocumentListener(new IDocumentListener() {

			public void documentAboutToBeChanged(DocumentEvent event) {
			}

			public void documentChanged(DocumentEvent event) {
				// Every edit, whether typed or set programmatically, raises the flag that
				// pageChange reads when the design tab is shown.
				sourceChanged = true;
			}

		});
	}

	private void refreshContainer(IProgressMonitor monitor) {
		try {
			container.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set to true on the first visit to the include tab. The reload itself happens on every visit.
	 */
	private boolean loaded;

}
