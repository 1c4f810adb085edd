/*
 * Gathers the DOM helpers used by the xui editor: moving among child and sibling elements, reading
 * and writing attributes and text, parsing from text or file, and writing back to text. Name and
 * namespace matching works both on namespace-aware documents and on ones whose nodes lack local
 * names. In the second case the qualified name is split at the first colon, and prefixes are
 * resolved through xmlns attributes on the element and its ancestors. Output is built by hand:
 * docToString and asXML feed writeElement and writeNode, which recurse through the tree and escape
 * values. asXML can also add to the root the namespace declarations a fragment inherits from
 * outside.
 */
package com.callavel.studio.ui.editors.xui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * w3c dom的常用操作：取子元素、属性、文本，以及元素与文本间的转换。
 * 文档可能由不区分命名空间的解析器建立(getLocalName()为null)，这里按节点名去掉前缀后的部分作为本地名。
 */
public class W3cDocumentHelper {

	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * 节点的本地名(不含前缀)
	 */
	public static String getLocalName(Node node) {
		// A namespace-aware parse supplies the local name directly; otherwise the part after the
		// first colon is used, e.g. "xhtml:div" gives "div".
		String name = node.getLocalName();
		if (name == null) {
			name = node.getNodeName();
			int index = name.indexOf(":");
			if (index != -1) {
				name = name.substring(index + 1);
			}
		}
		return name;
	}

	/**
	 * 节点名的前缀，没有前缀时返回""
	 */
	private static String getPrefix(Node node) {
		String name = node.getNodeName();
		int index = name.indexOf(":");
		// For an attribute named "xmlns:x" this returns "xmlns", which collectNamespaces relies on
		// to skip declarations.
		return index == -1 ? "" : name.substring(0, index);
	}

	/**
	 * 在节点及其祖先上查找前缀声明的命名空间，前缀为""时查找默认命名空间
	 */
	private static String lookupNamespace(Node node, String prefix) {
		String attName = prefix.equals("") ? "xmlns" : "xmlns:" + prefix;
		// Stops at the first non-element ancestor, the document, so an undeclared prefix yields
		// null. The nearest declaration wins, as in XML scoping.
		while (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
			Element e = (Element) node;
			if (e.hasAttribute(attName)) {
				return e.getAttribute(attName);
			}
			node = node.getParentNode();
		}
		return null;
	}

	/**
	 * 节点的命名空间，不区分命名空间的文档按前缀声明计算
	 */
	private static String getNamespaceURI(Node node) {
		String uri = node.getNamespaceURI();
		if (uri == null) {
			String prefix = getPrefix(node);
			// Unprefixed attributes have no namespace under XML rules, unlike unprefixed elements,
			// which take the default namespace.
			if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
				if (prefix.equals("")) {
					return null;
				}
				// Attribute prefixes resolve from the owning element, because in the DOM an
				// attribute has no parent node.
				uri = lookupNamespace(((Attr) node).getOwnerElement(), prefix);
			} else {
				uri = lookupNamespace(node, prefix);
			}
		}
		return uri;
	}

	private static boolean sameNamespace(String uri1, String uri2) {
		// Null and empty count as the same "no namespace" value, so callers may pass either.
		if (uri1 == null || uri1.equals("")) {
			return uri2 == null || uri2.equals("");
		}
		return uri1.equals(uri2);
	}

	/**
	 * 所有直接子元素
	 */
	public static List<Element> getAllChildXmlElements(Element element) {
		// The result is a separate list, not the live NodeList, so callers may change the DOM
		// while iterating it.
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	/**
	 * 本地名为tagName的直接子元素
	 */
	public static List<Element> getChildXmlElementList(Element element, String tagName) {
		List<Element> result = new ArrayList<Element>();
		for (Element child : getAllChildXmlElements(element)) {
			// Matches by local name only, so children with any prefix or namespace are returned.
			if (tagName.equals(getLocalName(child))) {
				result.add(child);
			}
		}
		return result;
	}

	/**
	 * 第一个子元素
	 */
	public static Element getFirstChildXmlElement(Element element) {
		Node node = element.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) node;
			}
			node = node.getNextSibling();
		}
		return null;
	}

	/**
	 * 第一个本地名为tagName的子元素
	 */
	public static Element getFirstChildXmlElementByTag(Element element, String tagName) {
		Node node = element.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(getLocalName(node))) {
				return (Element) node;
			}
			node = node.getNextSibling();
		}
		return null;
	}

	/**
	 * 第一个命名空间为namespaceURI、本地名为tagName的子元素
	 */
	public static Element getFirstChildXmlElementByTag(Element element, String namespaceURI, String tagName) {
		Node node = element.getFirstChild();
		while (node != null) {
			// Both the local name and the resolved namespace must match; passing null or ""
			// selects children that have no namespace.
			if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(getLocalName(node))
					&& sameNamespace(namespaceURI, getNamespaceURI(node))) {
				return (Element) node;
			}
			node = node.getNextSibling();
		}
		return null;
	}

	/**
	 * 第一个本地名为tagName、且属性(命名空间attrNamespaceURI，本地名attrName)的值为attrValue的子元素
	 */
	public static Element getFirstChildXmlElementByAttr(Element element, String tagName, String attrNamespaceURI, String attrName,
			String attrValue) {
		// Returns only the first child whose attribute value matches; children without the
		// attribute are skipped.
		for (Element child : getChildXmlElementList(element, tagName)) {
			Attr attr = getAttributeByName(child, attrNamespaceURI, attrName);
			if (attr != null && attr.getValue().equals(attrValue)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * 后面的第一个兄弟元素
	 */
	public static Element getNextSiblingElement(Node node) {
		Node next = node.getNextSibling();
		while (next != null) {
			if (next.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) next;
			}
			next = next.getNextSibling();
		}
		return null;
	}

	/**
	 * 前面的第一个兄弟元素
	 */
	public static Element getPrevSiblingElement(Node node) {
		Node prev = node.getPreviousSibling();
		while (prev != null) {
			if (prev.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) prev;
			}
			prev = prev.getPreviousSibling();
		}
		return null;
	}

	/**
	 * child是否为parent的直接子节点
	 */
	public static boolean hasChild(Element parent, Node child) {
		// Compares node identity, so a child of the same name elsewhere does not count.
		return child.getParentNode() == parent;
	}

	/**
	 * 删除所有子节点
	 */
	public static void removeAllChild(Element element) {
		// Removes the first child repeatedly, because indexes in a live child list shift after
		// each removal.
		while (element.getFirstChild() != null) {
			element.removeChild(element.getFirstChild());
		}
	}

	/**
	 * 把source的子节点复制到target下(可以跨文档)
	 */
	public static void copyChildNode(Element source, Element target) {
		Document doc = target.getOwnerDocument();
		NodeList nodes = source.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Nodes of the target's own document are deep-cloned and all others deep-imported, so
			// source keeps its children either way.
			if (node.getOwnerDocument() == doc) {
				target.appendChild(node.cloneNode(true));
			} else {
				target.appendChild(doc.importNode(node, true));
			}
		}
	}

	/* ---------------- 属性 ---------------- */

	/**
	 * 元素的所有属性
	 */
	public static List<Attr> getAttributes(Element element) {
		List<Attr> result = new ArrayList<Attr>();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			result.add((Attr) attrs.item(i));
		}
		return result;
	}

	/**
	 * 按属性名(带前缀的完整名)取属性，不存在时返回null
	 */
	public static Attr getAttributeByName(Element element, String name) {
		return element.getAttributeNode(name);
	}

	/**
	 * 按命名空间和本地名取属性，不存在时返回null
	 */
	public static Attr getAttributeByName(Element element, String namespaceURI, String localName) {
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			// Namespace declarations are skipped, so "xmlns:x" never matches a search for local
			// name x.
			if (attr.getName().startsWith("xmlns")) {
				continue;
			}
			// The resolved namespace must match as well; a null namespaceURI matches unprefixed
			// attributes.
			if (localName.equals(getLocalName(attr)) && sameNamespace(namespaceURI, getNamespaceURI(attr))) {
				return attr;
			}
		}
		return null;
	}

	/**
	 * 按属性名取属性值，不存在时返回null
	 */
	public static String getAttribute(Element element, String name) {
		Attr attr = element.getAttributeNode(name);
		return attr != null ? attr.getValue() : null;
	}

	/**
	 * 按本地名(忽略前缀)取属性值，不存在时返回null
	 */
	public static String getAttrVlueByLocalName(Element element, String localName) {
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			// Returns the first attribute, in map order, with this local name, whatever its
			// namespace.
			if (!attr.getName().startsWith("xmlns") && localName.equals(getLocalName(attr))) {
				return attr.getValue();
			}
		}
		return null;
	}

	/**
	 * 创建(或覆盖)属性
	 */
	public static void createAttribute(Element element, String name, String value) {
		// setAttributeNode replaces an existing attribute of the same name, which makes this
		// create or overwrite.
		Attr attr = element.getOwnerDocument().createAttribute(name);
		attr.setValue(value);
		element.setAttributeNode(attr);
	}

	/**
	 * 删除属性
	 */
	public static void delElementAttr(Element element, String name) {
		if (element.hasAttribute(name)) {
			element.removeAttribute(name);
		}
	}

	/* ---------------- 文本 ---------------- */

	/**
	 * 直接子节点中文本和CDATA的内容(不去空白)
	 */
	public static String getFullText(Element element) {
		StringBuffer sb = new StringBuffer();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only direct text and CDATA children are joined; text inside child elements and
			// comments is left out.
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(node.getNodeValue());
			}
		}
		return sb.toString();
	}

	/**
	 * 元素的文本(去掉首尾空白)
	 */
	public static String getText(Element element) {
		return getFullText(element).trim();
	}

	/**
	 * 元素的文本值
	 */
	public static String getElementTextValue(Element element) {
		return getText(element);
	}

	/**
	 * 用text替换元素的文本
	 */
	public static void setElementText(Element element, String text) {
		// Any existing CDATA is replaced by a plain text node.
		setFullText(element, text, false);
	}

	/**
	 * 设置元素的全部文本：删除原有的文本和CDATA子节点后加入新文本。
	 * keepCData为true时，原文本是CDATA的仍以CDATA保存。
	 */
	public static void setFullText(Element element, String text, boolean keepCData) {
		boolean cdata = false;
		Node node = element.getFirstChild();
		while (node != null) {
			// The next sibling is read before removal, because a removed node no longer links to
			// its siblings.
			Node next = node.getNextSibling();
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
					// Records whether any removed node was CDATA; when keepCData is true, this
					// decides the type of the new node.
					cdata = true;
				}
				element.removeChild(node);
			}
			node = next;
		}
		// Null or empty text leaves the element with no text children at all.
		if (text == null || text.equals("")) {
			return;
		}
		Document doc = element.getOwnerDocument();
		Node textNode = (cdata && keepCData) ? doc.createCDATASection(text) : doc.createTextNode(text);
		// The new text goes before the first remaining child, e.g. <a>x<b/>y</a> set to "z"
		// becomes <a>z<b/></a>.
		element.insertBefore(textNode, element.getFirstChild());
	}

	/* ---------------- 解析与输出 ---------------- */

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness makes getLocalName and getNamespaceURI return real values on parsed
		// nodes.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	/**
	 * 把xml文本解析为文档
	 */
	public static Document parseText(String text) throws ParserConfigurationException, SAXException, IOException {
		return newDocumentBuilder().parse(new InputSource(new StringReader(text)));
	}

	/**
	 * 读取xml文件为文档
	 */
	public static Document readFileAsXML(String filePath) {
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			InputSource source = new InputSource(in);
			// The system id gives the file's location, so relative references inside the document
			// resolve against the file's directory.
			source.setSystemId(new File(filePath).toURI().toString());
			return newDocumentBuilder().parse(source);
		} catch (Exception e) {
			// Every parse and I/O failure is rethrown unchecked, with the file path in the
			// message.
			throw new RuntimeException("读取xml文件出错：" + filePath, e);
		} finally {
			// The stream is closed in every case; an error on close is ignored so it cannot
			// replace the result or the first exception.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 把文档以utf-8写入文件
	 */
	public static void writeXMLFile(String filePath, Document doc) throws IOException {
		// Encodes as UTF-8 to match the declaration that docToString writes.
		Writer writer = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
		try {
			writer.write(docToString(doc));
		} finally {
			writer.close();
		}
	}

	/**
	 * 文档转为文本(带xml声明)
	 */
	public static String docToString(Document doc) {
		// The declaration always states UTF-8, whatever encoding the document reports.
		StringBuffer sb = new StringBuffer(XML_HEAD);
		sb.append("\n");
		NodeList nodes = doc.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// DOCTYPE nodes are dropped from the output.
			if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
				continue;
			}
			// Null namespaces are passed because a whole document carries its own declarations.
			writeNode(node, sb, null);
			// Top-level comments and processing instructions are followed by a line break; the
			// root element is not.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * 元素转为文本，补上在祖先节点上声明的命名空间
	 */
	public static String asXML(Element element) {
		return asXML(element, null, true);
	}

	/**
	 * 元素转为文本，excludeAttrs中的属性名(所有层次)不输出
	 */
	public static String asXML(Element element, List excludeAttrs) {
		return asXML(element, excludeAttrs, true);
	}

	/**
	 * 元素转为文本
	 * 
	 * @param element 元素
	 * @param excludeAttrs 不输出的属性名(所有层次)，可以为null
	 * @param declareNamespace 是否在根上补充声明用到的、在祖先节点上声明的命名空间，
	 *            为false时文本要放回已声明这些命名空间的上下文中使用
	 */
	public static String asXML(Element element, List excludeAttrs, boolean declareNamespace) {
		StringBuffer sb = new StringBuffer();
		Map<String, String> namespaces = null;
		// With declareNamespace false no declarations are added, so the text only parses where
		// those prefixes are already declared.
		if (declareNamespace) {
			namespaces = new LinkedHashMap<String, String>();
			collectNamespaces(element, element, namespaces);
		}
		writeElement(element, sb, excludeAttrs, namespaces);
		return sb.toString();
	}

	/**
	 * 收集子树用到、但没有在子树内声明的命名空间前缀
	 */
	private static void collectNamespaces(Element root, Element element, Map<String, String> namespaces) {
		// The element's own prefix is always considered, including the empty prefix for a default
		// namespace.
		addNamespace(root, element, getPrefix(element), namespaces);
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String prefix = getPrefix(attrs.item(i));
			// Unprefixed attributes have no namespace, and the xmlns and xml prefixes need no
			// declaration, so only other prefixes are collected.
			if (!prefix.equals("") && !prefix.equals("xmlns") && !prefix.equals("xml")) {
				addNamespace(root, element, prefix, namespaces);
			}
		}
		for (Element child : getAllChildXmlElements(element)) {
			collectNamespaces(root, child, namespaces);
		}
	}

	private static void addNamespace(Element root, Element element, String prefix, Map<String, String> namespaces) {
		String attName = prefix.equals("") ? "xmlns" : "xmlns:" + prefix;
		// The first declaration found for a prefix is kept; later visits of the same prefix are
		// skipped.
		if (namespaces.containsKey(attName)) {
			return;
		}
		// 子树内(从element到root)已声明的不再补充
		Node node = element;
		// Walks from the element up to root only; a declaration inside the subtree already covers
		// the prefix.
		while (node != null) {
			if (((Element) node).hasAttribute(attName)) {
				return;
			}
			if (node == root) {
				break;
			}
			node = node.getParentNode();
		}
		// Resolves the prefix from root's ancestors, that is, from outside the subtree being
		// written.
		String uri = lookupNamespace(root.getParentNode(), prefix);
		if (uri == null) {
			// With no xmlns attribute found, a prefixed name falls back to the DOM's
			// lookupNamespaceURI; an unprefixed element adds nothing here.
			uri = prefix.equals("") ? null : element.lookupNamespaceURI(prefix);
		} else if (prefix.equals("") && uri.equals("")) {
			return;
		}
		// A prefix that cannot be resolved is left undeclared.
		if (uri != null) {
			namespaces.put(attName, uri);
		}
	}

	private static void writeElement(Element element, StringBuffer sb, List excludeAttrs, Map<String, String> namespaces) {
		String name = element.getNodeName();
		sb.append("<").append(name);
		if (namespaces != null) {
			// Only the element passed to asXML receives the collected declarations; nested
			// elements are written with null.
			for (Map.Entry<String, String> entry : namespaces.entrySet()) {
				sb.append(" ").append(entry.getKey()).append("=\"").append(escape(entry.getValue(), true)).append("\"");
			}
		}
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			// Exclusion matches the qualified attribute name exactly and applies at every depth.
			if (excludeAttrs != null && excludeAttrs.contains(attr.getName())) {
				continue;
			}
			sb.append(" ").append(attr.getName()).append("=\"").append(escape(attr.getValue(), true)).append("\"");
		}
		// Elements with no child nodes at all, not even whitespace text, are written self-closed.
		if (!element.hasChildNodes()) {
			sb.append("/>");
			return;
		}
		sb.append(">");
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			writeNode(nodes.item(i), sb, excludeAttrs);
		}
		sb.append("</").append(name).append(">");
	}

	private static void writeNode(Node node, StringBuffer sb, List excludeAttrs) {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			writeElement((Element) node, sb, excludeAttrs, null);
			break;
		case Node.TEXT_NODE:
			sb.append(escape(node.getNodeValue(), false));
			break;
		case Node.CDATA_SECTION_NODE:
			// CDATA content, like comment text below, is written without escaping.
			sb.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
			break;
		case Node.COMMENT_NODE:
			sb.append("<!--").append(node.getNodeValue()).append("-->");
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			sb.append("<?").append(node.getNodeName());
			if (node.getNodeValue() != null && !node.getNodeValue().equals("")) {
				sb.append(" ").append(node.getNodeValue());
			}
			sb.append("?>");
			break;
		case Node.ENTITY_REFERENCE_NODE:
			// Entity references stay references, e.g. an entity named nbsp is written as "&nbsp;".
			sb.append("&").append(node.getNodeName()).append(";");
			break;
		// Other node types, such as document type, are not written.
		default:
			break;
		}
	}

	private static String escape(String value, boolean attr) {
		// A null value is written as empty.
		if (value == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				// Quotes and line-break characters become character references only inside
				// attribute values, where they would otherwise end the value or be turned into
				// spaces on reparse; in text they stay literal.
				sb.append(attr ? "&quot;" : "\"");
				break;
			case '\n':
				sb.append(attr ? "&#10;" : "\n");
				break;
			case '\r':
				sb.append(attr ? "&#13;" : "\r");
				break;
			case '\t':
				sb.append(attr ? "&#9;" : "\t");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
