/*
 * Creates the element kinds this editor uses: map and list elements under the xbiz prefix and
 * namespace URI, items named "item" with a given key, and simple elements typed as an XML Schema
 * string.
 */
package com.callavel.studio.ui.editors.action;

public class ElementFactory {
	public final static String SUPER_ELEMENT = "superElement";
	public final static String NAMESPACE_PREFIX="xbiz";
	public final static String NAMESPACE_URI="http://www.callavel.com/xbiz#";
	public final static String SIMPLE_TYPE="http://www.w3.org/2001/XMLSchema#String";
	
	public static MapElement newMap(){
		return new MapElement(NAMESPACE_PREFIX +":map", NAMESPACE_URI);
	}
	
	public static ListElement newList(){
		return new ListElement(NAMESPACE_PREFIX +":list", NAMESPACE_URI);
	}
	
	public static ItemElement newItem(String key){
		return new ItemElement("item", key);
	}
	
	public static SimpleElement newSimple(){
		return new SimpleElement(NAMESPACE_PREFIX +":simple", SIMPLE_TYPE);
	}
}
