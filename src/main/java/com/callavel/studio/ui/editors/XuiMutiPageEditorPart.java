/*
 * Multi-page editor for a .w form. Page 0 is an XML text editor on the file, page 1 is a design
 * editor bound to that same text document, and page 2 is a JavaScript editor on the sibling .js
 * file. Two flags keep the pages in step: sourceChanged marks text edits made outside the design
 * page so the design page reparses on its next showing, and updatingSource stops that flag while
 * generated source is written back. Every page switch, and every activation of this part, rebinds
 * the shared Undo/Redo actions to the current page.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.studio.ui.editors.xui.XuiEditorPart;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.CompilationUnitEditor;

/**
 * xui窗体(.w)的多页编辑器：源码页(XmlEditor)、设计页(XuiEditorPart)、js页(同名的.js文件)。
 * 设计页直接修改源码文档的DOM；继承的窗体保存或切到源码页时，源码用设计模型生成的差异代码替换。
 */
public class XuiMutiPageEditorPart extends MultiPageEditorPart {

	/**
	 * Page indexes follow the order in which createPages adds the pages; getEditor and
	 * setActivePage rely on this order.
	 */
	private static final int SOURCE_PAGE = 0;
	private static final int DESIGN_PAGE = 1;
	private static final int JS_PAGE = 2;

	private XmlEditor sourceEditor;
	private XuiEditorPart xuiEditorPart;
	private CompilationUnitEditor jsEditor;
	/** 源码改动后，切到设计页时重新解析 */
	private boolean sourceChanged = false;
	/** 正在用设计模型生成源码，此时的源码改动不需要重新解析 */
	private boolean updatingSource = false;
	/** 设计页的撤销、重做：设计器的撤销管理(web设计器页面自己处理其中的Ctrl+Z、Ctrl+Y，不再撤销一次) */
	private IAction designUndo = new Action("撤销") {
		public void runWithEvent(Event event) {
			if (!(event.widget instanceof Browser))
				xuiEditorPart.getDataModel().getUndoRedoManager().undo();
		}
	};
	private IAction designRedo = new Action("重做") {
		public void runWithEvent(Event event) {
			if (!(event.widget instanceof Browser))
				xuiEditorPart.getDataModel().getUndoRedoManager().redo();
		}
	};

	/** 各.w编辑器共用动作条：本编辑器激活时，撤销/重做重设为它当前页的 */
	private IPartListener activationListener = new IPartListener() {
		public void partActivated(IWorkbenchPart part) {
			if (part == XuiMutiPageEditorPart.this)
				setUndoRedoHandlers(getActivePage());
		}

		public void partBroughtToTop(IWorkbenchPart part) {
		}

		public void partClosed(IWorkbenchPart part) {
		}

		public void partDeactivated(IWorkbenchPart part) {
		}

		public void partOpened(IWorkbenchPart part) {
		}
	};

	public XuiMutiPageEditorPart() {
		super();
	}

	protected void createPages() {
		try {
			// The source page is added first because getSourceDocument reads the document from its
			// provider, which holds the input once the page exists.
			sourceEditor = new XmlEditor();
			setPageText(addPage(sourceEditor, getEditorInput()), " 源 码 ");

			xuiEditorPart = new XuiEditorPart();
			xuiEditorPart.setParentEditorPart(this);
			setPageText(addPage(xuiEditorPart, getEditorInput()), " 设 计 ");

			jsEditor = new CompilationUnitEditor();
			// getJsFile may create an empty .js file; a failure comes back as PartInitException
			// and is shown in the error dialog below.
			setPageText(addPage(jsEditor, new FileEditorInput(getJsFile())), " JS ");

			IDocument document = getSourceDocument();
			// The design page edits the DOM of this same document, so its changes appear in the
			// source page without a reparse.
			xuiEditorPart.setDocument(document);
			document.addDocumentListener(new IDocumentListener() {
				public void documentAboutToBeChanged(DocumentEvent event) {
				}

				public void documentChanged(DocumentEvent event) {
					// 设计页中的修改经DOM同步到源码，不需要再解析
					if (!updatingSource && getActivePage() != DESIGN_PAGE)
						sourceChanged = true;
				}
			});

			// When isXuiLocator is true, no page is selected here. Otherwise the preference value
			// "xui_src_tabpage" opens the source page, and any other value opens the design page.
			if (!StudioPlugin2.getDefault().isXuiLocator()) {
				String defaultPage = StudioPlugin2.getDefault().getPreferenceStore().getString("xui_default_tabpage");
				setActivePage("xui_src_tabpage".equals(defaultPage) ? SOURCE_PAGE : DESIGN_PAGE);
			}
		} catch (PartInitException e) {
			ErrorDialog.openError(getSite().getShell(), "打开xui编辑器出错", null, e.getStatus());
		}
	}

	/**
	 * 与.w同名的js文件，不存在时创建空文件
	 */
	private IFile getJsFile() throws PartInitException {
		IFile wFile = ((IFileEditorInput) getEditorInput()).getFile();
		String name = wFile.getName();
		// Everything from the last dot is replaced: "order.w" becomes "order.js" in the same
		// folder.
		IFile jsFile = wFile.getParent().getFile(new org.eclipse.core.runtime.Path(name.substring(0, name.lastIndexOf(".")) + ".js"));
		try {
			// The refresh makes exists() reflect a .js file that is on disk but not yet known to
			// the workspace.
			jsFile.refreshLocal(IResource.DEPTH_ZERO, null);
			if (!jsFile.exists()) {
				jsFile.create(new ByteArrayInputStream(new byte[0]), true, null);
			}
		} catch (CoreException e) {
			throw new PartInitException(e.getStatus());
		}
		return jsFile;
	}

	private IDocument getSourceDocument() {
		return sourceEditor.getDocumentProvider().getDocument(getEditorInput());
	}

	public XmlEditor getXmlEditor() {
		return sourceEditor;
	}

	public CompilationUnitEditor getJsEditor() {
		return jsEditor;
	}

	public int getActivePage() {
		return super.getActivePage();
	}

	public void setActivePage(int pageIndex) {
		super.setActivePage(pageIndex);
	}

	/**
	 * 在js页中选中一段代码
	 */
	public void selectAndReveal(int offset, int length) {
		if (getActivePage() != JS_PAGE)
			setActivePage(JS_PAGE);
		jsEditor.selectAndReveal(offset, length);
	}

	/**
	 * 继承的窗体：设计模型有修改时，用它生成的差异代码替换源码
	 */
	private void updateSourceFromDesign() {
		XuiDataModel dataModel = xuiEditorPart.getDataModel();
		// This runs only for extended forms with a dirty design model and no pending text edits;
		// otherwise the generated text would overwrite those edits.
		if (!sourceChanged && dataModel != null && dataModel.isExtend() && dataModel.isDirty()) {
			String source = dataModel.genaUpdateSource();
			if (source != null && !source.equals("")) {
				// Without this flag, the document listener would treat the replacement as a text
				// edit and force a needless reparse on the next visit to the design page.
				updatingSource = true;
				try {
					getSourceDocument().set(source);
				} finally {
					updatingSource = false;
				}
			}
		}
	}

	protected void pageChange(int newPageIndex) {
		if (newPageIndex == SOURCE_PAGE) {
			// Generated source is written before the switch so the source page shows it at once.
			updateSourceFromDesign();
		}
		super.pageChange(newPageIndex);
		// The reparse runs after the switch, and only when text changed elsewhere; the flag is
		// cleared before the document is reloaded.
		if (newPageIndex == DESIGN_PAGE && sourceChanged) {
			sourceChanged = false;
			xuiEditorPart.setDocument(getSourceDocument());
		}
		setUndoRedoHandlers(newPageIndex);
	}

	private void setUndoRedoHandlers(int newPageIndex) {
		// 编辑菜单的撤销/重做(各页共用动作条)：设计页中是设计器的，源码页、js页中是文本的
		IActionBars bars = getEditorSite().getActionBars();
		// Pages 0 and 2 are text editors; null marks the design page and selects the designer's
		// own actions.
		ITextEditor textEditor = newPageIndex == DESIGN_PAGE ? null : (ITextEditor) getEditor(newPageIndex);
		bars.setGlobalActionHandler(ITextEditorActionConstants.UNDO, textEditor == null ? designUndo : textEditor.getAction(ITextEditorActionConstants.UNDO));
		bars.setGlobalActionHandler(ITextEditorActionConstants.REDO, textEditor == null ? designRedo : textEditor.getAction(ITextEditorActionConstants.REDO));
		bars.updateActionBars();
	}

	public void doSave(IProgressMonitor monitor) {
		// Generated source must reach the document before the source editor writes it; the design
		// part saves its own panels before that.
		updateSourceFromDesign();
		// excel、报表等设计面板各自保存
		xuiEditorPart.doSave(monitor);
		sourceEditor.doSave(monitor);
		if (jsEditor.isDirty()) {
			jsEditor.doSave(monitor);
		}
		// The design part's dirty flag is cleared only after every editor has saved.
		xuiEditorPart.setDirty(false);
	}

	public void doSaveAs() {
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void gotoMarker(IMarker marker) {
		setActivePage(SOURCE_PAGE);
		IDE.gotoMarker(getEditor(SOURCE_PAGE), marker);
	}

	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		// Only workspace files are accepted, because getJsFile needs the IFile of the .w to find
		// its sibling.
		if (!(editorInput instanceof IFileEditorInput))
			throw new PartInitException("Invalid Input: Must be IFileEditorInput");
		setPartName(editorInput.getName());
		super.init(site, editorInput);
		// The listener stays registered for the life of the editor and is removed in dispose.
		site.getPage().addPartListener(activationListener);
	}

	public void dispose() {
		// getSite can be null if init did not complete, and then there is no listener to remove.
		if (getSite() != null)
			getSite().getPage().removePartListener(activationListener);
		super.dispose();
	}
}
