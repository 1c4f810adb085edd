/*
 * Reads an XML file with a StAX stream reader and rebuilds it as a W3C DOM Document, recording
 * where each element and attribute sits as "line:column" user data. parse opens the file and
 * configures the reader, buildDocument walks the event stream with a stack of open nodes, and
 * copyAttributes puts namespace declarations and attributes on each new element. Any exception in
 * parse is logged and turned into a null result, while a stream error partway through
 * buildDocument returns the tree built so far.
 */
package com.callavel.studio.ui.check;

import com.callavel.studio.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XuiFileParser {

	public static Document parse(String xuiFilePath){
		try{
			// Backslashes become forward slashes, so a path such as a\b\c.xui is opened as
			// a/b/c.xui.
			xuiFilePath = xuiFilePath.replace("\\", "/");
			xuiFilePath = xuiFilePath.replace("\\\\", "/");
			FileInputStream input = new FileInputStream(new File(xuiFilePath));
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// This property makes the JDK's built-in StAX reader report CDATA sections as CDATA
			// events instead of folding them into CHARACTERS, which the CDATA branch of
			// buildDocument depends on.
			inputFactory.setProperty("http://java.sun.com/xml/stream/properties/report-cdata-event",Boolean.TRUE );
			// External entities are not resolved while reading.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader reader = inputFactory.createXMLStreamReader(input);
			if( reader == null ) return null;
			
			Document doc = buildDocument(reader,xuiFilePath);
			reader.close();
			input.close();
			
			return doc;
		}catch(Exception e){
			LogUtil.error("文件解析出错："+xuiFilePath,e);
			return null;
		}
	}
	
	/**
	 * Turns the reader's events into DOM nodes under a new empty Document, using the stack so each
	 * new element is appended to the innermost element still open.
	 */
	private static Document buildDocument(XMLStreamReader reader,String xuiFilePath){
		Document doc = null;
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		try {
			doc = builderFactory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		try{
			int eventType = 0,prevEventType=0;
			String text = "";
			// The Document sits at the bottom and the open elements above it: START_ELEMENT pushes
			// and END_ELEMENT pops, so peek always returns the parent of the next node.
			Stack<Object> stack = new Stack<Object>();
			stack.push(doc);
			
			while( reader.hasNext() ){
				eventType = reader.next();
				if(eventType == XMLStreamConstants.START_ELEMENT){
					QName name = reader.getName();
					Element element = doc.createElementNS(name.getNamespaceURI(), name.getLocalPart());
					element.setPrefix(name.getPrefix());
					copyAttributes(element,reader);
					
					Object parent = stack.peek();
					if( parent instanceof Document )
						((Document)parent).appendChild(element);
					else if( parent instanceof Element )
						((Element)parent).appendChild(element);
					// The reader's location while it is on the start tag is stored under the key
					// "position", for example "12:5".
					String post = reader.getLocation().getLineNumber() + ":" +reader.getLocation().getColumnNumber();
					element.setUserData("position", post,null);
					stack.push(element);
					prevEventType = eventType;
					text = "";
				}else if( eventType == XMLStreamConstants.CHARACTERS ){
					// Consecutive CHARACTERS events are concatenated because a parser may split
					// one run of text into several events.
					text += reader.getText();
				}else if( eventType == XMLStreamConstants.CDATA){
					// Marking the last event as CDATA stops the matching END_ELEMENT from calling
					// setTextContent, which would replace the CDATA section appended here.
					prevEventType = eventType;
					text = reader.getText();
					Object obj = stack.peek();
					if( obj instanceof Element ) 
						((Element)obj).appendChild(doc.createCDATASection(text));
				}else if( eventType == XMLStreamConstants.END_ELEMENT){
					Object obj = stack.pop();
					// Text is written only when the end tag comes straight after its own start
					// tag, so only elements with no child elements or CDATA get text content, and
					// text lying between child elements is not kept.
					if( prevEventType == XMLStreamConstants.START_ELEMENT ){
						if( obj instanceof Element )
							((Element)obj).setTextContent(text.replaceAll("<", "&lt;"));
					}
					prevEventType = eventType;
					text = "";
				}	
			}			
		}catch(XMLStreamException e){
			LogUtil.error("文件解析出错："+xuiFilePath,e);
		}
		return doc;
	}

	/**
	 * Namespace declarations are set as plain "xmlns" or "xmlns:prefix" attributes, so in the DOM
	 * they are ordinary attributes of the element.
	 */
	private static void copyAttributes(Element element,XMLStreamReader reader){
		 // declare namespaces
		int nsCount = reader.getNamespaceCount();
        for (int ns = 0; ns < nsCount; ns++) {
            String prefix = reader.getNamespacePrefix(ns);
            String namespace = reader.getNamespaceURI(ns);
            if( prefix  == null || "".equals(prefix)){
            	element.setAttribute("xmlns",namespace);
            }else       
            	element.setAttribute("xmlns:" + prefix, namespace);
        }

        // forward attributes
        int attsCount = reader.getAttributeCount();
        for (int att = 0; att < attsCount; att++) {
        	Location location = reader.getLocation();// 保存每次读取时的Location对象
            String prefix = reader.getAttributePrefix(att);
            String name = reader.getAttributeLocalName(att);
            String value = reader.getAttributeValue(att);
            if( prefix  == null || "".equals(prefix)){
            	element.setAttribute(name,value);
            }else       
            	element.setAttribute(prefix + ":" + name, value);
            
            // The position is stored under the attribute's local name without its prefix, so an
            // attribute id gets the key "id_position".
            String attPost = location.getLineNumber() + ":" + location.getColumnNumber();
            element.setUserData(name+"_position", attPost,null);
        }
	}
}
