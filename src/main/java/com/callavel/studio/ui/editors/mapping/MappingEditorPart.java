/*
 * Hosts the mapping designer in the workbench, connecting MappingMainPanel and MappingDataModel to
 * the file being edited. createPartControl builds the panel, works out the matching ontology file
 * path and starts a 500 ms timer that polls the model's dirty flag so the editor's dirty marker
 * follows it. setDocument swaps in a fresh model and keeps the existing listeners. doSave writes
 * the model's DOM to the file and clears the dirty flag only when writing succeeds.
 */
package com.callavel.studio.ui.editors.mapping;

import com.callavel.studio.ui.editors.EditorDataModelChangedListener;
import com.callavel.studio.util.FileModifiedTimeChecker;
import com.callavel.studio.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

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

import swing2swt.layout.BorderLayout;

/**
 * 
 * @see EditorPart
 */

public class MappingEditorPart extends EditorPart {

	/**
	 * Holds the dirty state last reported to the workbench, so PROP_DIRTY fires only when the
	 * state changes.
	 */
	private boolean dirtyState = false;
	private MappingMainPanel mainPanel = null;
	private String filePath;
	private String ontologyPath;
	private IDocument document;
	private FileModifiedTimeChecker checker;

	private void watchDirtyState() {
		Runnable runnable = new Runnable() {
			// Runs once right away and then schedules itself again every 500 ms on the display
			// thread. It stops once the panel is disposed.
			public void run() {
				try {
					if (mainPanel != null
							&& !mainPanel.isDisposed()) {
						boolean dirty = isDirty();
						if (dirtyState != dirty) {
							dirtyState = dirty;
							firePropertyChange(PROP_DIRTY);
						}
						mainPanel.getDisplay().timerExec(500, this);
					}
				} catch (Exception e) {
					LogUtil.debug("Mapping设计器："+e.getMessage());
				}
			}

		};
		runnable.run();
	}

	public MappingDataModel getDataModel(){
		return mainPanel.getDataModel();
	}
	
	/**
	 * @see org.eclipse.ui.ISaveablePart#doSave(IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) {
		// The file is created if missing before the transformer writes to it.
		File file = new File(filePath);
        if(!file.exists()){
        	try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			// A transformer with no stylesheet copies the DOM as it is, written out as UTF-8.
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty("encoding", "UTF-8");
			DOMSource source = new DOMSource(mainPanel.getDataModel().getXmlDocument());
			transformer.transform(source, new StreamResult(file));
		} catch (Exception e) {
			LogUtil.debug("Mapping设计器："+e.getMessage());
			e.printStackTrace();
			// On failure the monitor is cancelled and the method returns before the dirty flag is
			// cleared, so the editor still shows unsaved changes.
			if (monitor != null) {
				monitor.setCanceled(true);
			}
			return;
		}
		mainPanel.getDataModel().setDirty(false);
	}

	/**
	 * @see org.eclipse.ui.ISaveablePart#doSaveAs()
	 */
	public void doSaveAs() {
		
	}

	/**
	 * @see org.eclipse.ui.IEditorPart#init(IEditorSite,IEditorInput)
	 */
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		setPartName(input.getName());
		setSite(site);
		setInput(input);
	}

	/**
	 * @see org.eclipse.ui.ISaveablePart#isDirty()
	 */
	public boolean isDirty() {
		if(mainPanel.getDataModel() == null){
			return false;
		}
		return mainPanel.getDataModel().isDirty();
	}

	/**
	 * @see org.eclipse.ui.ISaveablePart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * Create contents of the editor part
	 */
	public void createPartControl(Composite control) {
		control.setLayout(new BorderLayout(0, 0));

		// The editor input must be a FileEditorInput, or this cast fails.
		filePath = ((FileEditorInput) this.getEditorInput()).getPath().makeAbsolute().toString();
		mainPanel = new MappingMainPanel(control, this, SWT.NONE);
		filePath = filePath.replace("\\\\", "/");
		mainPanel.setMappingFilepath(filePath);
		// Builds the ontology path from the mapping path. For "/ws/proj/mapping/order.mapping.m",
		// pathTrim is "/order.mapping.m", two path levels are removed to get "/ws/proj", and the
		// result is "/ws/proj/ontology/order.ontology.m".
		String pathTrim = filePath.substring(filePath.lastIndexOf("/"),filePath.length());
		ontologyPath = filePath.substring(0, filePath.lastIndexOf("/"));
		ontologyPath = ontologyPath.substring(0, ontologyPath.lastIndexOf("/"));
		ontologyPath = ontologyPath + "/ontology" + pathTrim.replace("mapping.m", "ontology.m");
		mainPanel.setOntologyFilepath(ontologyPath);
		this.watchDirtyState();
	}

	public void setDocument(IDocument document) {
		this.document = document;
    	// The previous model's listeners are carried over so anything subscribed to model changes
    	// keeps getting events after the model is replaced.
    	List<EditorDataModelChangedListener> listeners = null;
    	if(mainPanel.getDataModel() != null){
    		listeners = mainPanel.getDataModel().getListeners();
    	}
		// false means the file name is used as given, not resolved against the BIZ path. This
		// constructor loads no document.
		MappingDataModel dataModel = new MappingDataModel(false);
		if(listeners != null){
			dataModel.setListeners(listeners);
		}
		dataModel.setFileName(filePath);
		mainPanel.setDataModel(dataModel);
		mainPanel.setDocument(this.document);
		// The checker is created for the file being edited, so the file's modification time can be
		// checked later.
		checker = new FileModifiedTimeChecker(new File(filePath));	
	}

	/**
	 * Set the dirty flag
	 * 
	 * @param dirty
	 */
	public void setDirty(boolean dirty) {
		mainPanel.getDataModel().setDirty(dirty);
	}
	
	/**
	 * Set the focus to this editor
	 */
	public void setFocus() {
		
	}

	public FileModifiedTimeChecker getChecker() {
		return checker;
	}

	public void setChecker(FileModifiedTimeChecker checker) {
		this.checker = checker;
	}
	
	/**
	 * Asks whether to reload the file after it changed on disk, and returns true when the user
	 * confirms.
	 */
	public boolean messageDialog(){
		return MessageDialog.openConfirm(mainPanel.getShell(), "提示", "文件已被修改，是否重新加载？");
	}
}
