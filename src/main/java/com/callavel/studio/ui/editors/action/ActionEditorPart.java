/*
 * Eclipse editor part that shows an action model in an ActionMainPanel and saves it to disk.
 * createPartControl resolves the file path and builds the panel. The model then comes either from
 * loadFile, which parses the file once, or from setDocument, which takes the DOM of the open
 * structured text model. The dirty state lives in the data model; a timer polls it and fires a
 * dirty property change when it flips. doSave writes the current DOM to the file as UTF-8 and
 * clears the dirty flag only if writing succeeds.
 */
package com.callavel.studio.ui.editors.action;

import com.callavel.studio.model.ModelManager;
import com.callavel.studio.util.FileModifiedTimeChecker;
import com.callavel.studio.util.LogUtil;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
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

public class ActionEditorPart extends EditorPart {
	public static final String ID = "com.callavel.studio.ui.editors.action.ActionEditor";

	private boolean lastDirty = false;
	private boolean fileLoaded = false;

	/** 主面板 **/
	private ActionMainPanel mainPanel = null;
	private String filePath;
	private IDocument document;
	private FileModifiedTimeChecker checker;

	/**
	 * Runs once immediately, then reschedules itself every 500 ms on the panel's display while the
	 * panel exists and is not disposed. Polling stops for good once the panel is disposed or an
	 * exception is caught.
	 */
	private void pollDirtyState() {
		new Runnable() {
			public void run() {
				try {
					if (mainPanel != null && !mainPanel.isDisposed()) {
						boolean newDirty = isDirty();
						if (lastDirty != newDirty) {
							lastDirty = newDirty;
							ActionEditorPart.this.firePropertyChange(PROP_DIRTY);
						}
						mainPanel.getDisplay().timerExec(500, this);
					}
				} catch (Exception e) {
					LogUtil.debug("Action设计器："+e.getMessage());
				}
			}
		}.run();
	}

	public ActionDataModel getDataModel() {
		return mainPanel.getDataModel();
	}

	/**
	 * Creates the file if it is missing, then serializes the whole XML document over it. If the
	 * transform fails, the method returns early and the editor stays dirty.
	 */
	public void doSave(IProgressMonitor monitor) {
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transformer = transFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			DOMSource source = new DOMSource(mainPanel.getDataModel()
					.getXmlDocument());

			Result result = new StreamResult(file);
			transformer.transform(source, result);
		} catch (Exception e){
			LogUtil.debug("Action设计器："+e.getMessage());
			e.printStackTrace();
			return;
		}

		this.setDirty(false);
	}

	public void doSaveAs() {

	}

	/**
	 * Builds the data model from disk at most once. fileLoaded is set only after the panel has the
	 * content, so a failed load can be retried. A missing file is first created empty, and the
	 * data model then falls back to an empty model root.
	 */
	public void loadFile() {
		if (fileLoaded)
			return;
		try {
			Document doc = null;

			File file = new File(filePath);
			if (!file.exists())
				file.createNewFile();

			boolean _extspace = ModelManager.isInExtSpace(filePath);

			ActionDataModel dataModel = new ActionDataModel(filePath, _extspace);
			mainPanel.loadContent(dataModel);
			fileLoaded = true;
		} catch (Exception e) {
			LogUtil.debug("Action设计器："+e.getMessage());
			e.printStackTrace();
		}
	}

	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		setPartName(input.getName());
		setSite(site);
		setInput(input);
	}

	public boolean isDirty() {
		// Requires createPartControl to have run, since mainPanel is used directly.
		if (mainPanel.getDataModel() == null)
			return false;
		return mainPanel.getDataModel().isDirty();
	}

	/**
	 * Creates a data model bound to the file path if the panel has none yet. It then replaces the
	 * model's XML document with the DOM of the open text document, so edits go to the DOM the text
	 * editor shows, and reloads the panel. A new modified-time checker is made for the file on
	 * each call.
	 */
	public void setDocument(IDocument document) {
		this.document = document;
		// 数据初始化
		if (mainPanel.getDataModel() == null) {
			boolean _extspace = ModelManager.isInExtSpace(filePath);
			ActionDataModel dataModel = new ActionDataModel(_extspace);
			dataModel.setFileName(filePath);
			mainPanel.setDataModel(dataModel);
		}
		ActionDataModel dataModel = getDataModel();
		Document doc = getW3cDocument();
		dataModel.setXmlDocument(doc);
		mainPanel.loadContent(mainPanel.getDataModel());
		checker = new FileModifiedTimeChecker(new File(filePath));
	}

	public Document getW3cDocument() {
		// Holds the structured model for reading only long enough to take its DOM document, and
		// releases it in the finally block. Returns null when no model exists or when it is not a
		// DOM model.
		IStructuredModel model = null;
		try {
			model = StructuredModelManager.getModelManager()
					.getExistingModelForRead(document);
			if ((model != null) && (model instanceof IDOMModel)) {
				IDOMModel domModel = (IDOMModel) model;
				return domModel.getDocument();
			}
		} finally {
			if (model != null) {
				model.releaseFromRead();
			}
		}
		return null;
	}

	public boolean isSaveAsAllowed() {
		return true;
	}

	public void createPartControl(Composite parent) {
		// A path not ending in action.m is treated as an ontology file and mapped to its action
		// file; for example, /x/ontology/a.ontology.m becomes /x/logic/action/a.action.m. The
		// first replace looks for a literal pair of backslashes.
		filePath = ((FileEditorInput) getEditorInput()).getPath()
				.makeAbsolute().toString();

		boolean actionFile = filePath.endsWith("action.m");
		if (!actionFile) {
			filePath = filePath.replace("\\\\", "/");
			filePath = filePath.replace("/ontology/", "/logic/action/");
			filePath = filePath.replace(".ontology.m", ".action.m");
		}

		parent.setLayout(new BorderLayout(0, 0));

		mainPanel = new ActionMainPanel(parent, SWT.NONE);
		mainPanel.setActionFile(actionFile);
		mainPanel.setFilepath(filePath);
		pollDirtyState();
	}

	public void setDirty(boolean dirty) {
		mainPanel.getDataModel().setDirty(dirty);
	}

	public void setFocus() {
	}

	public FileModifiedTimeChecker getChecker() {
		return checker;
	}

	public void setChecker(FileModifiedTimeChecker checker) {
		this.checker = checker;
	}

	public boolean messageDialog() {
		return (MessageDialog.openConfirm(mainPanel.getShell(), "提示",
				"文件已被修改，是否重新加载？"));
	}
}
