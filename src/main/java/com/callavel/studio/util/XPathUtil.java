/*
 * Runs JAXP XPath queries against DOM nodes and finds namespace prefixes declared on an element.
 * Each select method compiles the path with a new XPath from a new factory and evaluates it
 * against the given node. On a malformed expression it prints the stack trace and returns null, so
 * callers must tell null apart from an empty list or a null node, which both mean no match. The
 * list variants copy only certain node types into a raw ArrayList.
 */
package com.callavel.studio.util;

import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @ClassName: XPathUtil.java
 * @Description: xpath详细解析比较复杂，此xpath方式只做理解和简单使用
 */
public class XPathUtil {

	/**
	 * Checks only the attributes declared on base itself, not on its ancestors. It looks for an
	 * xmlns: declaration whose value equals namespace and returns what
	 * W3cDocumentHelper.getLocalName gives for that attribute, followed by a colon. With no match
	 * it returns the empty string, so the result can always be prepended to a name. A default
	 * xmlns declaration never matches because it has no colon.
	 */
	public static String getNameSpace(Element base, String namespace) {
		NamedNodeMap atts = base.getAttributes();
		for (int i = 0; i < atts.getLength(); i++) {
			Node attr = atts.item(i);
			if (attr instanceof Attr) {
				Attr attribute = (Attr) attr;
				if (attribute.getName().startsWith("xmlns:")) {
					if (namespace.equals(attribute.getValue())) {
						return W3cDocumentHelper.getLocalName(attribute) + ":";
					}
				}
			}
		}
		return "";
	}

	/**
	 * @Description: 此方法一般用于在一个Element里面在配置一个/@name可以直接返回一个Attr
	 * @param doc
	 * @param path
	 */
	public static Node selectSingleNode(Node doc, String path) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			XPathExpression expression = xpath.compile(path);
			// With NODE the result is the first match in document order, or null if nothing
			// matches; a path ending in /@name yields the Attr itself.
			Node node = (Node) expression.evaluate(doc, XPathConstants.NODE);
			return node;
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @Description: 直接获取xpath返回目标Object
	 * @param doc
	 * @param path
	 */
	public static Object selectSingleNode(Node doc, String path, QName returnType) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			XPathExpression expression = xpath.compile(path);
			// A null returnType falls back to the one-argument evaluate, which returns the
			// result's string value.
			if(returnType != null){
				return expression.evaluate(doc, returnType);
			}else{
				return expression.evaluate(doc);
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List selectNodes(Node doc, String path) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			XPathExpression expression = xpath.compile(path);
			NodeList nodeList = (NodeList) expression.evaluate(doc, XPathConstants.NODESET);
			List nodes = new ArrayList();
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					// Comments, processing instructions and other node kinds are dropped, so the
					// list can be shorter than the node set.
					if (node.getNodeType() == Node.ELEMENT_NODE
							|| node.getNodeType() == Node.ATTRIBUTE_NODE
							|| node.getNodeType() == Node.TEXT_NODE) {
						nodes.add(node);
					}
				}
			}
			return nodes;
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<Element> selectElementNodes(Node doc, String path) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			XPathExpression expression = xpath.compile(path);
			// The result type is a QName built from the transform namespace and the local part of
			// XPathConstants.NODESET, and the result is cast to NodeList.
			NodeList nodeList = (NodeList) expression.evaluate(doc,
					new QName("http://www.w3.org/1999/XSL/Transform",
							XPathConstants.NODESET.getLocalPart()));

			List nodes = new ArrayList();
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					// Only elements are kept, which makes the cast on the next line valid for
					// every added node.
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						nodes.add((Element) node);
					}
				}
			}
			return nodes;
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List selectNodes(Node doc, String path, String namespace) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			XPathExpression expression = xpath.compile(path);
			NodeList nodeList = (NodeList) expression.evaluate(doc,
					XPathConstants.NODESET);
			List nodes = new ArrayList();
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					// Unlike the two-argument selectNodes, this keeps only elements and attributes
					// and drops text nodes.
					if (node.getNodeType() == Node.ELEMENT_NODE
							|| node.getNodeType() == Node.ATTRIBUTE_NODE) {
						nodes.add(node);
					}
				}
			}
			return nodes;
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return null;
	}
}
