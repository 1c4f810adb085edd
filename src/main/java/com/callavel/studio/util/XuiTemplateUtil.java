/*
 * Static dom4j helpers for XUI template XML. Fixed namespace declarations let `appendChildByText`
 * parse prefixed text fragments and graft the selected elements onto an existing element. The
 * other helpers build prefixed names, test data-type codes, and pull the part after the colon from
 * include relations. `isJsVersion` climbs from any element to the nearest `window` element and
 * reports whether it carries an `xforms-engine` attribute.
 */
package com.callavel.studio.util;

import com.callavel.studio.ui.editors.xui.XuiDesignerConfig;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XuiTemplateUtil {

	public final static String NAMESPACE_XFORMS = "xmlns:xforms=\"http://www.callavel.com/xforms\"";
	public final static String NAMESPACE_XXFORMS = "xmlns:xxforms=\"http://orbeon.org/oxf/xml/xforms\"";
	public final static String NAMESPACE_CALLAVEL = "xmlns:callavel=\"http://www.callavel.com/x5#\"";
	public final static String NAMESPACE_XHTML = "xmlns:xhtml=\"http://www.w3.org/1999/xhtml\"";
	public final static String NAMESPACE_DATA = "xmlns:data=\"http://www.callavel.com/x5/xui/data#\"";
	public final static String NAMESPACE_EV = "xmlns:ev=\"http://www.w3.org/2001/xml-events\"";

	public static final String PREFIX_CALLAVEL = "callavel";
	public static final String PREFIX_NS = "ns";
	public static final String REGEX = ";";

	/**
	 * Example: `"button"` becomes `"callavel:button"`.
	 */
	public static String getCallavelName(String name) {
		return XuiTemplateUtil.PREFIX_CALLAVEL + ":" + name;
	}

	public static String getNsName(String name) {
		return XuiTemplateUtil.PREFIX_NS + ":" + name;
	}

	/**
	 * 
	 * @param parent
	 * @param configExpress
	 *            xml格式的内容，规定格式"root节点IF里面所有按根节点进行存储的Node"
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void appendChildByText(Element parent, String configExpress, String xpath) {
		String xml = "";
		Document document;
		try {
			// The fragment is wrapped in a temporary `root` element that declares six prefixes, so
			// prefixed nodes in `configExpress` parse without declaring namespaces themselves. If
			// parsing fails, the trace is printed and `parent` is left unchanged.
			xml = "<root ";
			xml += XuiTemplateUtil.NAMESPACE_XFORMS + " ";
			xml += XuiTemplateUtil.NAMESPACE_XXFORMS + " ";
			xml += XuiTemplateUtil.NAMESPACE_XHTML + " ";
			xml += XuiTemplateUtil.NAMESPACE_DATA + " ";
			xml += XuiTemplateUtil.NAMESPACE_EV + " ";
			xml += XuiTemplateUtil.NAMESPACE_CALLAVEL;
			xml += ">";
			xml += configExpress;
			xml += "</root>";
			document = DocumentHelper.parseText(xml);
			Element root = (Element) document.selectSingleNode("root");
			// The cast assumes `xpath` selects only elements; other node kinds would fail with
			// `ClassCastException` in the loop.
			List<Element> list = (List<Element>) (List) root.selectNodes(xpath);
			for (Element el : list) {
				// A dom4j node may have only one parent, so each element is detached from the
				// temporary root before `parent.add`. Example: `<xforms:model/><xhtml:div/>` with
				// xpath `xforms:model` moves only the model.
				root.remove(el);
				parent.add(el);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * All three tests are exact, case-sensitive matches, so null or `"date"` gives false.
	 */
	public static boolean isDateOrTime(String dataType) {
		return (isDatetime(dataType) || isDate(dataType) || isTime(dataType));
	}

	public static boolean isDatetime(String dataType) {
		return "DATETIME".equals(dataType) ? true : false;
	}

	public static boolean isDate(String dataType) {
		return "DATE".equals(dataType) ? true : false;
	}

	public static boolean isTime(String dataType) {
		return "TIME".equals(dataType) ? true : false;
	}

	public static Element parseAsElement(XuiDesignerConfig xuiConfig,
			String xml, String prefix) {
		return null;
	}

	public static Element parseAsElement(XuiDesignerConfig xuiConfig,
			String xml, String prefix, String expressKey) {
		return null;
	}

	public static String[] parseString(String reletion, String regex) {
		// `regex` is a regular expression; `"a;b"` with `REGEX` yields `["a","b"]`.
		return reletion.split(regex);
	}

	public static List<String> getIncludeRelList(List<Element> includeList) {
		List<String> localList = new ArrayList<String>();
		for (Element include : includeList) {
			String relation = include.attributeValue("relation");
			// `"x:order"` becomes `"order"`. With no colon, `indexOf` gives -1 + 1 = 0 and the
			// whole value is kept. A missing attribute throws `NullPointerException`.
			relation = relation.substring(relation.indexOf(":") + 1,
					relation.length());
			localList.add(relation);
		}
		return localList;
	}

	public static Element getWindow(Element model) {
		if (model == null) {
			return null;
		}
		// Compares the local name, so a prefixed window element also matches. The element itself
		// is checked first, then each ancestor, and null is returned when none is named `window`.
		if ("window".equals(model.getName())) {
			return model;
		} else {
			Element parent = model.getParent();
			while (parent != null) {
				if ("window".equals(parent.getName())) {
					return parent;
				} else {
					parent = parent.getParent();
				}
			}
			return null;
		}
	}

	public static boolean isJsVersion(Element model) {
		Element window = XuiTemplateUtil.getWindow(model);
		// Only the presence of the attribute counts, not its value; an element outside any window
		// gives false.
		if (window != null && window.attribute("xforms-engine") != null) {
			return true;
		} else {
			return false;
		}
	}
}
