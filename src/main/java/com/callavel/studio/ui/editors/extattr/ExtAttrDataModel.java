/*
 * Loads the XML behind an extension-attribute editor and passes change events on to registered
 * listeners. The file-name constructor stores the name first and then parses, because loadDocument
 * reads the name back through getFileName. In the extension space the stored path is first mapped
 * to its real file through ModelParser. If opening or parsing the file fails, the model falls back
 * to a new document with one empty "model" root element in the model namespace.
 */
package com.callavel.studio.ui.editors.extattr;

import com.callavel.design.model.ModelParser;
import com.callavel.design.model.ModelUtil;
import com.callavel.studio.ui.editors.BizDocDataModel;
import com.callavel.studio.ui.editors.DataModelChangedEvent;
import com.callavel.studio.ui.editors.EditorDataModelChangedListener;
import com.callavel.studio.util.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExtAttrDataModel extends BizDocDataModel {
	
	/**
	 * Listeners are notified in registration order, and a listener added twice receives each event
	 * twice.
	 */
	List<EditorDataModelChangedListener> listeners = new ArrayList<EditorDataModelChangedListener>();
	
	public ExtAttrDataModel(boolean inExtSpace) {
		super(inExtSpace);
	}
	
	public ExtAttrDataModel(String fileName,boolean inExtSpace) {
		super(inExtSpace);
		setFileName(fileName);
		// setFileName has to run before loadDocument, which reads the path back with getFileName.
		setXmlDocument(loadDocument());
	}
	
	public void addEditorDataModelChangedListener(EditorDataModelChangedListener listener){
		listeners.add(listener);
	}
	
	public void fireEvent(DataModelChangedEvent event) {
		for(EditorDataModelChangedListener listener : listeners){
			listener.dataModelChanged(event);
		}
	}
	
	private Document loadDocument() {
	    Document document = null;
	    DocumentBuilder db = null;
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try {
	       // external entities and DTDs are not loaded
	       factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	       factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	       factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    } catch (ParserConfigurationException e) {
	    	LogUtil.debug("扩展属性设计器："+e.getMessage());
	    }
	    factory.setExpandEntityReferences(false);
	    try {
	       db = factory.newDocumentBuilder();
	       String fileName = getFileName();
	       if(extSpace){//继承项目
	    	   // The relative part of the stored path is mapped to an original file name, which is
	    	   // then resolved to a real path under the same base path.
	    	   String orgFileName = ModelParser.getOrgFileName(ModelUtil.getRelativePath(fileName));
	    	   fileName = ModelParser.getRealPathByOrgPath(ModelUtil.getBasePath(fileName), orgFileName,false,extSpace);
	       }
	       document = db.parse(new FileInputStream(fileName));
	    }catch (Exception e) {
	    	LogUtil.debug("扩展属性设计器："+e.getMessage());
	    	// Fallback, for example for the empty file that ExtAttrEditorPart creates when none
	    	// exists: parsing an empty file throws, so the model gets a blank "model" root
	    	// instead.
	    	document = db.newDocument();
	    	Element element = document.createElement("model");
	    	element.setAttribute("xmlns", "http://www.callavel.com/model");
	    	document.appendChild(element);
	    }
	    
	    return document;
	}
	
}
