/*
 * Converts between dom4j elements and XML text. transDomElementToText serialises an element tree
 * by hand. The other two methods wrap a fragment in a temporary root that carries the given raw
 * attribute strings, parse it, and run an XPath relative to that root. They then either move the
 * matches into another element or return a copy of the first match.
 */
package com.callavel.studio.util;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DocumentUtil {
	/**
	 * 将Element转换为text
	 * @param in
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String transDomElementToText(Element in) {
		StringBuffer out = new StringBuffer();
		String tagName = in.getQualifiedName();
		out.append("<" + tagName);
		List<Attribute> attribs = (List<Attribute>)(List)in.selectNodes("@*");
		for(Attribute attrib : attribs) {
			out.append(" " + attrib.getQualifiedName() + "=\"" + escapeXml(attrib.getValue()) + "\"");
		}
		String value = in.getText(); 
		// The self-closing form is used only when there are no child elements and the text is
		// blank, so text of three spaces gives <a x="1"/>. Otherwise the element's own text is
		// written before all children.
		if(in.selectNodes("*").size() > 0 || (value != null && !value.trim().equals(""))) {
			out.append(">");
			out.append(escapeXml(value));
			for(Element child : (List<Element>)(List)in.selectNodes("*")) {
				out.append(transDomElementToText(child));
			}
			out.append("</" + tagName + ">");
		}else {
			out.append("/>");
		}
		return out.toString();
	}
	
	private static String escapeXml(String s) {
		if(s == null) {
			return s;
		}
		// & is replaced first so the entities added afterwards are not escaped again: "a<b&c"
		// becomes "a&lt;b&amp;c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	@SuppressWarnings("unchecked")
	public static void appendChildByText(String[] attribs, Element desElement, String text, String xpath) {
		String xml = "";
		// The wrapper lets a fragment with several top-level elements parse. Each attribs entry is
		// inserted verbatim, so it must be a complete name="value" pair.
		xml += "<root ";
		for(String attrib:attribs) {
			xml += attrib + " ";
		}
		xml += ">";
		xml += text;
		xml += "</root>";
		Document doc;
		try {
			doc = DocumentHelper.parseText(xml);
			Element rootelement = (Element)doc.selectSingleNode("root");
			List<Element> els = (List<Element>)(List)rootelement.selectNodes(xpath);
			for(Element el : els) {
				// Each match is detached from the temporary root before it is added, because a
				// dom4j node cannot be added while it still has a parent.
				rootelement.remove(el);
				desElement.add(el);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public static Element parseAsElement(String[] attribs, String text, String xpath) {
		Element el = null;
		String xml = "";
		xml += "<root ";
		for(String attrib:attribs) {
			xml += attrib + " ";
		}
		xml += ">";
		xml += text;
		xml += "</root>";
		Document doc;
		try {
			doc = DocumentHelper.parseText(xml);
			Element rootelement = (Element)doc.selectSingleNode("root");
			el = (Element)rootelement.selectSingleNode(xpath);
			if(el != null) {
				el = (Element)el.createCopy();
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return el;
	}
}
