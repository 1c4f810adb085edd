/*
 * Eclipse editor that shows a function model file in an FnMainPanel. createPartControl builds the
 * panel for the absolute file path and starts dirty polling. The data model then comes either from
 * loadFile, which parses the file, or from setDocument, which takes the DOM from the structured
 * model bound to an IDocument. Saving writes the data model's DOM back to the file as UTF-8. The
 * dirty state lives in the data model; the editor polls it and fires PROP_DIRTY when the value
 * changes.
 */
package com.callavel.studio.ui.editors.fn;

import com.callavel.studio.model.ModelManager;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.LogUtil;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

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

public class FnEditorPart extends EditorPart {
	public static final String ID = "com.callavel.studio.ui.editors.ExtAttrEditor";
	/**
	 * This is the last dirty value the poller saw, so PROP_DIRTY fires only when the state flips.
	 */
	private boolean lastDirty = false;
	private boolean loaded = false;
	private FnMainPanel mainPanel = null;
	private String filePath;
	private IDocument document;
	
	public FnEditorPart() {
		super();
	}
	/**
	 * Runs once straight away, then reschedules itself every 500 ms on the display until the panel
	 * is disposed. An exception skips the rescheduling, which stops the polling.
	 */
	private void startDirtyCheck() {
		Runnable dirtyChecker = new Runnable() {
			public void run() {
				try{
					if (mainPanel != null && !mainPanel.isDisposed()) {
						boolean isDirty = isDirty();
						if (lastDirty != isDirty) {
							lastDirty = isDirty;
							firePropertyChange(PROP_DIRTY);
						}
						mainPanel.getDisplay().timerExec(500, this);
					}
				}catch (Exception e) {
					LogUtil.debug("Fn设计器：" + e.getMessage());
				}
			}
		};
		dirtyChecker.run();
	}

	public FnDataModel getDataModel(){
		return mainPanel.getDataModel();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// A missing file is created empty before the DOM is written into it.
		File file =  new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(mainPanel.getDataModel().getXmlDocument()), new StreamResult(file));
		} catch (Exception e) {
			LogUtil.debug("Fn设计器：" + e.getMessage());
			e.printStackTrace();
			// On failure, the monitor is cancelled and the method returns before the dirty flag is
			// touched.
			if (monitor != null)
				monitor.setCanceled(true);
			return;
		}
		setDirty(false);
	}
	
	@Override
	public void doSaveAs() {
	}

	public void loadFile(){
		// After a successful load, later calls do nothing. A failure leaves loaded false, so a
		// later call tries again.
		if (loaded)
			return;
		try{
			String path = null;
			File file =  new File(filePath);
			if (!file.exists())
				file.createNewFile();
			
			boolean inExtSpace = ModelManager.isInExtSpace(filePath);
			FnDataModel dataModel = new FnDataModel(filePath,inExtSpace);
			mainPanel.loadContent(dataModel);
			loaded = true;
		}catch(Exception e){
			LogUtil.debug("扩展属性设计器：" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		setPartName(input.getName());
		setSite(site);
		setInput(input);
	}

	@Override
	public boolean isDirty() {
		if(mainPanel.getDataModel() == null){
			return false;
		}else{
			return mainPanel.getDataModel().isDirty();
		}
	}

	public void setDocument(IDocument document){
		this.document = document;
		// When the panel has no data model yet, an empty one is created for the current path. Its
		// document is then replaced with the structured model's DOM, which is null if no model
		// exists for the document.
		if(mainPanel.getDataModel() == null){
			boolean inExtSpace = ModelManager.isInExtSpace(filePath);
			FnDataModel dataModel = new FnDataModel(inExtSpace);
			dataModel.setFileName(filePath);
			mainPanel.setDataModel(dataModel);
		}
		getDataModel().setXmlDocument(getW3cDocument());
		mainPanel.loadContent(mainPanel.getDataModel());
	}

	public Document getW3cDocument() {
		IStructuredModel model = null;
		try {
			// The read reference taken here is released in the finally block even after a
			// successful return. The returned Document stays owned by the structured model
			// manager.
			model = StructuredModelManager.getModelManager().getExistingModelForRead(document);
			if ((model != null) && (model instanceof IDOMModel)) {
				IDOMModel domModel = (IDOMModel) model;
				Document document = domModel.getDocument();
				return document;
			} else
				return null;
		} finally {
			if (model != null)
				model.releaseFromRead();
		}
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public void createPartControl(Composite parent) {
		// The editor input has to be a FileEditorInput. filePath is set here, before loadFile and
		// setDocument use it.
		filePath = ((FileEditorInput)this.getEditorInput()).getPath().makeAbsolute().toString();
		filePath = CommonUtil.rebuildFilePath(filePath);
		parent.setLayout(new BorderLayout(0, 0));
		mainPanel = new FnMainPanel(parent, SWT.NONE);
		mainPanel.setFilepath(filePath);
		startDirtyCheck();
	}

	@Override
	public void setFocus() {
	}

	public void setDirty(boolean dirty) {
		mainPanel.getDataModel().setDirty(false);
	}
}
