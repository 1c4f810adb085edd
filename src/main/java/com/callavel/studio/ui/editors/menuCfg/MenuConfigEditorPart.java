/*
 * Edits an XML menu configuration as a tree and writes the DOM back to the edited file. init must
 * run first: it records the absolute path of the file input. createPartControl builds the
 * composite, and setDocument must come after it, because setDocument fills the composite's tree
 * viewer from the DOM. The dirty flag is set from outside through setDirty, and doSave writes the
 * shared DOM to filePath only while that flag is true.
 */
package com.callavel.studio.ui.editors.menuCfg;

import com.callavel.studio.ui.editors.MenuConfigEditor;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.util.LogUtil;

import java.util.List;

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
import org.w3c.dom.Element;

public class  MenuConfigEditorPart extends EditorPart {
	
	private String filePath;
	/**
	 * Changed only through setDirty and after a successful save; while false, doSave writes
	 * nothing.
	 */
	private boolean dirty = false; 
	private Document document;
	private MenuConfigComposite composite;
	
	private MenuConfigEditor editor;

	public MenuConfigEditorPart(MenuConfigEditor editor) {
		this.editor = editor; 
	}

	public void doSave(IProgressMonitor progressMonitor) {
		if(!isDirty()){
			return ;
		}
		// A failed write is logged and returns before the flag is cleared, so the part stays dirty
		// and can be saved again.
		try {
			W3cDocumentHelper.writeXMLFile(filePath, this.document);
		} catch (Exception e) {
			LogUtil.debug("功能树编辑器：" + e.getMessage());
			e.printStackTrace();
			return;
		}
		// The flag is cleared before the event fires, so listeners that call isDirty see false.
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
		composite = new MenuConfigComposite(parent, SWT.NONE, this);
		composite.setInEditorPart(true);
		composite.setModelName("");
	}
	
	private void initFilePath(){		 
		// The cast requires a FileEditorInput; any other input kind makes init throw
		// ClassCastException.
		filePath = ((FileEditorInput)getEditorInput()).getPath().makeAbsolute().toString();
	}

	public String getFilePath() {
		return filePath;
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
			// The model is only borrowed for reading, and the finally block releases it even if
			// getDocument throws. If there is no DOM model, this.document keeps its earlier value.
			model = StructuredModelManager.getModelManager().getExistingModelForRead(iDocument);
			if ((model != null) && (model instanceof IDOMModel))
				this.document =  ((IDOMModel) model).getDocument();
		} finally {
			if (model != null)
				model.releaseFromRead();
		}  
		// Only the root's direct children named item become top-level rows, so for a root holding
		// three item elements the viewer starts with three rows.
		List<Element> xmlElements = W3cDocumentHelper.getChildXmlElementList(this.document.getDocumentElement(), "item" ); 
		composite.getTreeViewer().setInput(xmlElements);
		composite.setDocument(this.document);
		// Level 2 shows the top-level items together with their immediate children.
		composite.getTreeViewer().expandToLevel(2);
		composite.buttonState();
	}
	
	public void gotoSource(int offset) { 
		this.editor.gotoSource(offset);
	}


}
