/*
 * Design page of the ontology editor, which edits a document shared with the source page.
 * createPartControl builds OntologyMainPanel, then setDocument builds a fresh OntologyDataModel
 * from the document's structured DOM, and finally starts a 500 ms poll that fires PROP_DIRTY
 * whenever the dirty state flips. isDirty combines the data model's flag with the concept panel's
 * flag. doSave writes only what the panel saves and then clears the data model's flag.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.studio.model.ModelManager;
import com.callavel.studio.ui.editors.EditorDataModelChangedListener;
import com.callavel.studio.ui.editors.PlmInfoModelEditor;
import com.callavel.studio.util.LogUtil;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.w3c.dom.Document;

import swing2swt.layout.BorderLayout;

/**
 * 本体编辑器的设计页
 */
public class OntologyEditorPart extends EditorPart {
	private IDocument document;
	private PlmInfoModelEditor editor;
	private OntologyMainPanel mainPanel;
	private String filePath;
	/**
	 * The dirty value last reported to the workbench; PROP_DIRTY fires only when a poll sees a
	 * different value.
	 */
	private boolean lastDirty = false;

	public OntologyEditorPart(IDocument document, PlmInfoModelEditor editor) {
		this.document = document;
		this.editor = editor;
	}

	private void pollDirtyState() {
		// The runnable runs once immediately, then reschedules itself on the display timer every
		// 500 ms. Polling ends once the panel is null or disposed, and also when an exception is
		// thrown before timerExec is reached.
		new Runnable() {
			public void run() {
				try {
					if (mainPanel != null && !mainPanel.isDisposed()) {
						boolean newDirty = isDirty();
						if (lastDirty != newDirty) {
							lastDirty = newDirty;
							OntologyEditorPart.this.firePropertyChange(PROP_DIRTY);
						}
						mainPanel.getDisplay().timerExec(500, this);
					}
				} catch (Exception e) {
					LogUtil.debug("本体设计器：" + e.getMessage());
				}
			}
		}.run();
	}

	public OntologyDataModel getDataModel() {
		return mainPanel.getDataModel();
	}

	public OntologyMainPanel getMainPanel() {
		return mainPanel;
	}

	/**
	 * 本体文件本身由源码页保存，这里保存一起编辑的mapping、action文件和图形样式
	 */
	public void doSave(IProgressMonitor monitor) {
		mainPanel.save();
		getDataModel().setDirty(false);
	}

	public void doSaveAs() {
	}

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setPartName(input.getName());
		setSite(site);
		setInput(input);
	}

	public boolean isDirty() {
		// Before createPartControl has run there is no panel or model, so the page reports clean.
		if (mainPanel == null || mainPanel.getDataModel() == null)
			return false;
		// Edits held by the concept panel count as unsaved changes just as edits to the ontology
		// model do.
		return mainPanel.getDataModel().isDirty() || mainPanel.getContainerPanel().isDirty();
	}

	public boolean isSaveAsAllowed() {
		return true;
	}

	public void createPartControl(Composite parent) {
		// The input must be a FileEditorInput, or the cast throws. Backslashes become slashes, so
		// "C:\a\b.ontology.m" turns into "C:/a/b.ontology.m".
		filePath = ((FileEditorInput) getEditorInput()).getPath().makeAbsolute().toString().replace("\\", "/");
		parent.setLayout(new BorderLayout(0, 0));
		mainPanel = new OntologyMainPanel(parent, this, SWT.NONE);
		mainPanel.setLayoutData(BorderLayout.CENTER);
		// setDocument dereferences mainPanel and reads filePath, so it must run after both are
		// set. Polling starts last, once a model exists.
		setDocument(document);
		pollDirtyState();
	}

	/**
	 * 从源码页的文档重建数据模型
	 */
	public void setDocument(IDocument document) {
		this.document = document;
		// The old model's listener list is carried over so that components registered on it keep
		// receiving events after the rebuild.
		List<EditorDataModelChangedListener> listeners = null;
		if (mainPanel.getDataModel() != null) {
			listeners = mainPanel.getDataModel().getListeners();
		}
		OntologyDataModel dataModel = new OntologyDataModel(ModelManager.isInExtSpace(filePath));
		if (listeners != null) {
			dataModel.setListeners(listeners);
		}
		dataModel.setFileName(filePath);
		Document doc = getW3cDocument();
		// When the document has no DOM model, the new data model is left without an XML document.
		if (doc != null) {
			dataModel.setXmlDocument(doc);
		}
		mainPanel.setDataModel(dataModel);
	}

	public Document getW3cDocument() {
		IStructuredModel model = null;
		try {
			// getExistingModelForRead only returns a model that is already managed, and every
			// successful call must be paired with releaseFromRead. The finally block releases it
			// even on the early return.
			model = StructuredModelManager.getModelManager().getExistingModelForRead(document);
			if ((model != null) && (model instanceof IDOMModel)) {
				return ((IDOMModel) model).getDocument();
			}
		} finally {
			if (model != null) {
				model.releaseFromRead();
			}
		}
		return null;
	}

	public void setDirty(boolean dirty) {
		// Requires that createPartControl has already run, because mainPanel is dereferenced.
		mainPanel.getDataModel().setDirty(dirty);
	}

	public void setFocus() {
		mainPanel.setFocus();
	}
}
