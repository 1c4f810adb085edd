/*
 * Hosts the widget configuration page with the same lifecycle as the menu page. init records the
 * absolute path of the file input. createPartControl builds a WidgetConfigComposite. setDocument
 * takes the DOM from the structured model and passes it to the composite's initDocumentData, and
 * doSave writes that DOM back to filePath.
 */
package com.callavel.studio.ui.editors.menuCfg;

import com.callavel.studio.ui.editors.WidgetConfigEditor;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;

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

public class WidgetConfigEditorPart extends EditorPart {
	
	private String filePath;
	private boolean dirty = false; 
	private Document document;
	private WidgetConfigComposite composite;
	
	private WidgetConfigEditor editor;

	public WidgetConfigEditorPart(WidgetConfigEditor editor) {
		this.editor = editor;
	}

	public void doSave(IProgressMonitor progressMonitor) {
		// Without unsaved changes, doSave returns and nothing is written.
		if(!isDirty()){
			return ;
		}
		try {
			W3cDocumentHelper.writeXMLFile(filePath, this.document);
		} catch (Exception e) {
			// On a failed write the stack trace is printed and the method returns early, so dirty
			// stays true.
			e.printStackTrace();
			return;
		}
		this.setDirty(false);
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	public void doSaveAs() {
	 
	}
	
	
	public void init(IEditorSite editorSite, IEditorInput editorInput) throws PartInitException {  
		setSite(editorSite);   
		setInputWithNotify(editorInput);   
		setPartName(editorInput.getName());   
		setTitleToolTip(editorInput.getToolTipText());  
		initFilePath();
	} 

	public boolean isDirty() { 
		return dirty;
	}

	public boolean isSaveAsAllowed() { 
		return false;
	}

	public void createPartControl(Composite parent) {
		composite = new WidgetConfigComposite(parent, SWT.NONE,this);
	}
	
	private void initFilePath(){		 
		// Non-file editor inputs fail this cast during init.
		filePath = ((FileEditorInput)getEditorInput()).getPath().makeAbsolute().toString();
	} 
 
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setFocus() {
		 
		
	}

	public void setDocument(IDocument iDocument)
	{ 
		IStructuredModel model  = null;
		try {
			// The read reference must be released; the finally block does this even when
			// getDocument throws. Without an IDOMModel, document keeps its previous value.
			model = StructuredModelManager.getModelManager().getExistingModelForRead(iDocument);
			if ((model != null) && (model instanceof IDOMModel))
				this.document =  ((IDOMModel) model).getDocument();
		} finally {
			if (model != null)
				model.releaseFromRead();
		} 
		// The composite is created in createPartControl, so this call needs the control to exist
		// already.
		composite.initDocumentData(this.document);
	}
	
	public void gotoSource(int offset) { 
		this.editor.gotoSource(offset);
	}


}
