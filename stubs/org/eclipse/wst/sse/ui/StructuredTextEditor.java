/*
 * Stand-in for WST's org.eclipse.wst.sse.ui.StructuredTextEditor (WST is not served for today's Eclipse).
 * A text editor (org.eclipse.ui.editors.text.TextEditor) for XML-like sources, used alone (XmlEditor,
 * CssEditor) and as the source page of the multi-page editors. While its input is open it holds the shared
 * structured model of the document for edit, so that the design pages find it with
 * StructuredModelManager.getModelManager().getExistingModelForRead(document). Its viewer is a
 * StructuredTextViewer; a viewer configuration set after the part is created is applied to the live viewer,
 * keeping, as WST does, the document's undo history that the editor's Undo/Redo actions are bound to. Like WST's
 * editor it offers content assist (Ctrl+Space) and formatting of the document in its context menu and by Ctrl+Shift+F
 * (WST's command, declared in plugin.xml). As a page of a
 * multi-page editor, whose pages share one set of action bars, it hands Edit > Undo/Redo its own actions when it
 * takes the focus (what WST's multi-page action bar contributor does on a page change).
 */
package org.eclipse.wst.sse.ui;

import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.ISourceViewerExtension2;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.text.undo.DocumentUndoManagerRegistry;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.ContentAssistAction;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.TextOperationAction;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;

public class StructuredTextEditor extends TextEditor {

	/** 打开期间持有的模型(供编辑) */
	private IStructuredModel fStructuredModel;

	public StructuredTextEditor() {
		super();
	}

	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler verticalRuler, int styles) {
		StructuredTextViewer viewer = createStructedTextViewer(parent, verticalRuler, styles);
		getSourceViewerDecorationSupport(viewer);
		return viewer;
	}

	protected StructuredTextViewer createStructedTextViewer(Composite parent, IVerticalRuler verticalRuler, int styles) {
		return new StructuredTextViewer(parent, verticalRuler, getOverviewRuler(), isOverviewRulerVisible(), styles);
	}

	/** 视图已建好时, 换上新的配置; 文档的撤销管理器(撤销动作绑定的上下文)保持不变, 新的撤销管理器接上它 */
	protected void setSourceViewerConfiguration(SourceViewerConfiguration config) {
		super.setSourceViewerConfiguration(config);
		ISourceViewer viewer = getSourceViewer();
		if (viewer != null && viewer.getTextWidget() != null && !viewer.getTextWidget().isDisposed()) {
			IDocument document = viewer.getDocument();
			if (document != null)
				DocumentUndoManagerRegistry.connect(document);
			((ISourceViewerExtension2) viewer).unconfigure();
			viewer.configure(config);
			viewer.activatePlugins();
			((TextOperationAction) getAction("Format")).update();// 格式化动作的可用随新配置的格式化器
			if (document != null)
				DocumentUndoManagerRegistry.disconnect(document);
		}
	}

	protected void createActions() {
		super.createActions();
		ResourceBundle bundle = ResourceBundle.getBundle("org.eclipse.ui.texteditor.ConstructedEditorMessages",
				Locale.getDefault(), AbstractTextEditor.class.getClassLoader());
		IAction action = new ContentAssistAction(bundle, "Editor.ContentAssistProposal.", this);
		action.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
		setAction("ContentAssistProposal", action);
		action = new TextOperationAction(bundle, "Editor.Format.", this, ISourceViewer.FORMAT);
		action.setText("格式化");
		action.setActionDefinitionId("org.eclipse.wst.sse.ui.format.document");
		setAction("Format", action);
	}

	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		super.editorContextMenuAboutToShow(menu);
		addAction(menu, ITextEditorActionConstants.GROUP_EDIT, "ContentAssistProposal");
		addAction(menu, ITextEditorActionConstants.GROUP_EDIT, "Format");
	}

	public void setFocus() {
		super.setFocus();
		takeUndoRedo(this);
	}

	/** 撤销/重做的全局动作交给该编辑器(多页编辑器的各页共用动作条) */
	public static void takeUndoRedo(AbstractTextEditor editor) {
		IActionBars bars = editor.getEditorSite().getActionBars();
		bars.setGlobalActionHandler(ITextEditorActionConstants.UNDO, editor.getAction(ITextEditorActionConstants.UNDO));
		bars.setGlobalActionHandler(ITextEditorActionConstants.REDO, editor.getAction(ITextEditorActionConstants.REDO));
		bars.updateActionBars();
	}

	protected void doSetInput(IEditorInput input) throws CoreException {
		releaseModel();
		super.doSetInput(input);
		if (input != null && getDocumentProvider() != null) {
			IDocument document = getDocumentProvider().getDocument(input);
			if (document != null)
				fStructuredModel = StructuredModelManager.getModelManager().getModelForEdit(document);
		}
	}

	private void releaseModel() {
		if (fStructuredModel != null) {
			fStructuredModel.releaseFromEdit();
			fStructuredModel = null;
		}
	}

	public void dispose() {
		releaseModel();
		super.dispose();
	}
}
