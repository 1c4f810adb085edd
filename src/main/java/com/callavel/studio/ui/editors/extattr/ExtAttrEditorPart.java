/*
 * Eclipse editor part that shows one extension-attribute file in an ExtAttrMainPanel.
 * createPartControl resolves the absolute file path, builds the panel and starts polling the dirty
 * state; these steps must come first, because the other methods use mainPanel and filePath.
 * Content reaches the panel either through loadFile, which parses the file from disk, or through
 * setDocument, which takes the DOM of a structured model that is already open. doSave writes the
 * data model's DOM back to the same path as UTF-8 and then clears the dirty flag.
 */
package com.callavel.studio.ui.editors.extattr;

import com.callavel.studio.model.ModelManager;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.LogUtil;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.w3c.dom.Document;

import swing2swt.layout.BorderLayout;

public class ExtAttrEditorPart extends EditorPart {

	public final static String ID = "com.callavel.studio.ui.editors.ExtAttrEditor";
	/**
	 * Last dirty value reported to the workbench, so PROP_DIRTY is fired only when the value
	 * changes.
	 */
	private boolean lastDirty = false;
	/**
	 * Makes loadFile do its work once; it is set only after a successful load.
	 */
	private boolean fileLoaded = false;
	private ExtAttrMainPanel mainPanel = null;
	private String filePath;
	/**
	 * Text document whose structured model setDocument reads through getW3cDocument.
	 */
	private IDocument document;

	/**
	 * Runs the check once on the calling thread, then reschedules itself every 500 ms through
	 * Display.timerExec and stops once the panel is null or disposed. For example, a cell edit
	 * that marks the model dirty becomes a PROP_DIRTY event within about half a second.
	 */
	private void pollDirtyState() {
		(new Runnable() {
			public void run() {
				try{
					if (mainPanel == null || mainPanel.isDisposed()) {
						return;
					}
					boolean dirty = ExtAttrEditorPart.this.isDirty();
					if (lastDirty != dirty) {
						lastDirty = dirty;
						ExtAttrEditorPart.this.firePropertyChange(IEditorPart.PROP_DIRTY);
					}
					// An exception thrown earlier in this block skips this line, so polling ends
					// at that point.
					mainPanel.getDisplay().timerExec(500, this);
				}catch(Exception e){
					LogUtil.debug("Fn设计器："+e.getMessage());
				}
			}
		}).run();
	}
	public ExtAttrDataModel getDataModel(){
		return mainPanel.getDataModel();
	}
	public void doSave(IProgressMonitor progressMonitor) {
		File file = new File(filePath);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	try {
			Transformer transformer = (TransformerFactory.newInstance()).newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			
			Source source = new DOMSource(mainPanel.getDataModel().getXmlDocument());
			Result result = new StreamResult(file);
			transformer.transform(source, result);
    	} catch (Exception e) {
    		LogUtil.debug("Fn设计器："+e.getMessage());
    		e.printStackTrace();
    		// Marking the monitor canceled tells the caller the save did not complete, and the
    		// early return leaves the model dirty.
    		if (progressMonitor != null) {
    			progressMonitor.setCanceled(true);
    		}
    		return;
    	}  

		// Once the model's flag is cleared, the next poll sees the change and fires PROP_DIRTY.
		setDirty(false);
			
	}

	public void doSaveAs() {

	}

	/**
	 * A missing file is created empty, and the data model then parses it into its blank "model"
	 * root. If the load throws, the error is logged, fileLoaded stays false, and a later call
	 * tries again.
	 */
	public void loadFile(){
		if(fileLoaded) return;
		
		try {
		
			Document document = null;
			
			File file = new File(filePath);
			if(!file.exists()){
				file.createNewFile();
			}
			boolean inExtSpace = ModelManager.isInExtSpace(filePath);
			ExtAttrDataModel dataModel = new ExtAttrDataModel(filePath,inExtSpace);
			mainPanel.loadContent(dataModel);
		
			fileLoaded = true;
		} catch (Exception e) {
			LogUtil.debug("Fn设计器："+e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setPartName(input.getName());
		setSite(site);
		setInput(input);
	}

	@Override
	public boolean isDirty() {
		// Returns false while no data model is attached yet, since the poll can call this before
		// any content is loaded.
		if (mainPanel.getDataModel() == null) {
			return false;
		}
		return mainPanel.getDataModel().isDirty();
	}

	/**
	 * Creates a data model without reading from disk if none exists, replaces its XML with the
	 * live DOM of the open structured model, and reloads the table. If no DOM model is available,
	 * the document is set to null.
	 */
	public void setDocument(IDocument document){
		this.document = document;
		if(mainPanel.getDataModel() == null){
			boolean inExtSpace = ModelManager.isInExtSpace(filePath);
			ExtAttrDataModel dataModel = new ExtAttrDataModel(inExtSpace);
			dataModel.setFileName(filePath);
			mainPanel.setDataModel(dataModel);
		}
		getDataModel().setXmlDocument(getW3cDocument());
		mainPanel.loadContent(mainPanel.getDataModel());
	}
	
	public Document getW3cDocument(){
		IStructuredModel readonlyModel = null;
		try {
			// The read reference taken here is released in the finally block on every path. The
			// returned DOM is still used after that release.
			readonlyModel = StructuredModelManager.getModelManager().getExistingModelForRead(document);
			if (readonlyModel != null && readonlyModel instanceof IDOMModel) {
				IDOMModel domModel = (IDOMModel) readonlyModel;
				return domModel.getDocument();
			}else {
				return null;
			}
		} finally {
			if (readonlyModel != null) {
				readonlyModel.releaseFromRead();
			}
		}
		
	}
	
	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public void createPartControl(Composite parent) {
		// The editor input is assumed to be a FileEditorInput. Its path is made absolute and then
		// passed through CommonUtil.rebuildFilePath.
		filePath = ((FileEditorInput)getEditorInput()).getPath().makeAbsolute().toString();
		filePath = CommonUtil.rebuildFilePath(filePath);
		parent.setLayout(new BorderLayout(0, 0));
		mainPanel = new ExtAttrMainPanel(parent, SWT.NONE);
		mainPanel.setFilepath(filePath);
		// The poll starts only after mainPanel exists, because it returns at once when the panel
		// is null.
		pollDirtyState();
	}

	@Override
	public void setFocus() {
		
	}

	public void setDirty(boolean dirty) {
		mainPanel.getDataModel().setDirty(false);
		
	}

}
