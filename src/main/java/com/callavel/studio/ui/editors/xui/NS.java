/*
 * Namespace URI constants for xui documents: the application's own xui, xforms, x5 and data
 * namespaces, the standard XHTML, XSLT, RDF, XML Events and XML Schema URIs, and two more for
 * error formatting and xxforms. The action constant holds the same XML Events URI as ev, so either
 * one names that namespace.
 */
package com.callavel.studio.ui.editors.xui;

/**
 * 命名空间定义
 * 
 */
public interface NS {
	/**
	 * xui命名空间
	 */
	public final static String xui = "http://www.callavel.com/xui";
	/**
	 * Common namespaces
	 */
	public final static String xhtml = "http://www.w3.org/1999/xhtml";
	public final static String xsl = "http://www.w3.org/1999/XSL/Transform";
	public final static String rdf = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	
	/**
	 * xforms命名空间
	 */
	public final static String xforms = "http://www.callavel.com/xforms";
	
	/**
	 * W3C events: XML Events Module
	 */
	public final static String ev = "http://www.w3.org/2001/xml-events";

	/**
	 * Orbeon error formatting
	 */
	public final static String f = "http://orbeon.org/oxf/xml/formatting";

	/**
	 * Orbeon xxforms namespace
	 */
	public final static String xxforms = "http://orbeon.org/oxf/xml/xforms";

	/**
	 * callavel namespace
	 */
	public final static String callavel = "http://www.callavel.com/x5#";

	/**
	 * callavel data协议命名空间
	 */
	public final static String data = "http://www.callavel.com/x5/xui/data#";
	
	/**
	 * schema命名空间
	 */
	public final static String xs = "http://www.w3.org/2001/XMLSchema" ;
	
	/**
	 * action命名空间
	 */
	public final static String action = "http://www.w3.org/2001/xml-events" ;

}
