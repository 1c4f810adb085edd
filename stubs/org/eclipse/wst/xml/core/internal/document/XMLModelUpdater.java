/*
 * Stand-in for WST's org.eclipse.wst.xml.core.internal.document.XMLModelUpdater (WST is not served for today's
 * Eclipse). Writes the DOM of a DOMModelImpl back to text after DOM changes: a node that did not change is
 * copied from the old text as it was (keeping its layout), a changed one is written anew; the start tag of an
 * element keeps the text of its untouched attributes and their order, new attributes come last. Every node
 * gets its new place in the new text.
 */
package org.eclipse.wst.xml.core.internal.document;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

final class XMLModelUpdater {

	private final DOMModelImpl model;
	private final DocumentImpl document;
	/** 旧文本, 旧位置都以它为准 */
	private final String text;
	/** 节点位置表: 就地改成新位置 */
	private final IdentityHashMap regions;
	private final StringBuilder out = new StringBuilder();
	/** 待照抄的一段旧文本(相邻的合并后一次写出), 没有时 copyStart 为 -1 */
	private int copyStart = -1;
	private int copyEnd;
	private int newDeclEnd;
	private int newDocTail;

	XMLModelUpdater(DOMModelImpl model, DocumentImpl document, String text) {
		this.model = model;
		this.document = document;
		this.text = text;
		this.regions = model.regions;
	}

	String write() {
		copy(0, model.declEnd);
		newDeclEnd = pos();
		for (Node kid = document.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
			DOMModelImpl.Region region = (DOMModelImpl.Region) regions.get(kid);
			int pre = pos();
			if (region != null && region.pre >= 0)
				copy(region.pre, region.start);
			writeNode(kid).pre = pre;
		}
		newDocTail = pos();
		copy(model.docTail, text.length());
		flush();
		return out.toString();
	}

	int getNewDeclEnd() {
		return newDeclEnd;
	}

	int getNewDocTail() {
		return newDocTail;
	}

	/** 当前写到的位置 */
	private int pos() {
		return out.length() + (copyStart >= 0 ? copyEnd - copyStart : 0);
	}

	/** 照抄旧文本 [start, end) */
	private void copy(int start, int end) {
		if (copyStart >= 0 && copyEnd == start) {
			copyEnd = end;
			return;
		}
		flush();
		copyStart = start;
		copyEnd = end;
	}

	private void flush() {
		if (copyStart >= 0) {
			out.append(text, copyStart, copyEnd);
			copyStart = -1;
		}
	}

	/** 写新的文字 */
	private StringBuilder put() {
		flush();
		return out;
	}

	private static boolean isClean(DOMModelImpl.Region region) {
		return region != null && !region.dirty && !region.kidsDirty && !region.subtreeDirty;
	}

	/** 没改过的节点: 照抄, 位置平移 */
	private void shift(Node node, int delta) {
		((DOMModelImpl.Region) regions.get(node)).shift(delta);
		for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling())
			shift(kid, delta);
	}

	private DOMModelImpl.Region writeNode(Node node) {
		DOMModelImpl.Region old = (DOMModelImpl.Region) regions.get(node);
		if (isClean(old)) {
			int delta = pos() - old.start;
			copy(old.start, old.end);
			if (delta != 0)
				shift(node, delta);
			return old;
		}
		DOMModelImpl.Region region = new DOMModelImpl.Region();
		region.start = pos();
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			writeElement((Element) node, old, region);
			break;
		case Node.TEXT_NODE:
			put().append(escape(node.getNodeValue(), false));
			break;
		case Node.CDATA_SECTION_NODE:
			put().append("<![CDATA[").append(node.getNodeValue()).append("]]>");
			break;
		case Node.COMMENT_NODE:
			put().append("<!--").append(node.getNodeValue()).append("-->");
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			ProcessingInstruction pi = (ProcessingInstruction) node;
			put().append("<?").append(pi.getTarget());
			if (pi.getData() != null && pi.getData().length() > 0)
				put().append(' ').append(pi.getData());
			put().append("?>");
			break;
		case Node.DOCUMENT_TYPE_NODE:
			DocumentType type = (DocumentType) node;
			put().append("<!DOCTYPE ").append(type.getName());
			if (type.getPublicId() != null)
				put().append(" PUBLIC \"").append(type.getPublicId()).append("\" \"").append(type.getSystemId()).append('"');
			else if (type.getSystemId() != null)
				put().append(" SYSTEM \"").append(type.getSystemId()).append('"');
			put().append('>');
			break;
		case Node.ENTITY_REFERENCE_NODE:
			put().append('&').append(node.getNodeName()).append(';');
			break;
		default:
			break;
		}
		region.end = pos();
		regions.put(node, region);
		return region;
	}

	private void writeElement(Element element, DOMModelImpl.Region old, DOMModelImpl.Region region) {
		String name = element.getNodeName();
		if (old != null && !old.dirty) { // 属性没变: 开始标签照抄
			copy(old.start, old.headTail);
			region.attrSpans = old.attrSpans;
			region.attrValues = old.attrValues;
		} else {
			region.newAttrMaps();
			put().append('<').append(name);
			List names = attributeNames(element);
			for (int i = 0; i < names.size(); i++) {
				String attrName = (String) names.get(i);
				String value = element.getAttribute(attrName);
				int s = pos();
				if (old != null && old.attrSpans.containsKey(attrName) && value.equals(old.attrValues.get(attrName))) {
					int[] span = (int[]) old.attrSpans.get(attrName);
					copy(old.start + span[0], old.start + span[1]);
				} else {
					put().append(' ').append(attrName).append("=\"").append(escape(value, true)).append('"');
				}
				region.attrSpans.put(attrName, new int[] { s - region.start, pos() - region.start });
				region.attrValues.put(attrName, value);
			}
		}
		region.headTail = pos();

		boolean emptyTag = element instanceof ElementImpl && ((ElementImpl) element).isEmptyTag();
		if (!element.hasChildNodes() && emptyTag) {
			if (old != null && old.selfClosed)
				copy(old.headTail, old.startTagEnd);
			else
				put().append("/>");
			region.closer = pos() - 2;
			region.selfClosed = true;
			region.startTagEnd = pos();
			return;
		}
		if (old != null && !old.selfClosed) {
			// 原样保留; 没写完的开始标签也不替用户补 ">"
			copy(old.headTail, old.startTagEnd);
		} else {
			if (old != null)
				copy(old.headTail, old.closer);
			put().append('>');
		}
		region.closer = old != null && old.closer < 0 ? -1 : pos() - 1;
		region.startTagEnd = pos();
		for (Node kid = element.getFirstChild(); kid != null; kid = kid.getNextSibling())
			writeNode(kid);
		region.endTagStart = pos();
		if (old != null && old.endTagStart >= 0)
			copy(old.endTagStart, old.end);
		else
			put().append("</").append(name).append('>');
	}

	/** 属性名: 先按写入的先后, 再补上其余的 */
	private static List attributeNames(Element element) {
		List names = new ArrayList();
		if (element instanceof ElementImpl) {
			List written = ((ElementImpl) element).getAttrNames();
			for (int i = 0; i < written.size(); i++) {
				if (element.hasAttribute((String) written.get(i)))
					names.add(written.get(i));
			}
		}
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			String attrName = attributes.item(i).getNodeName();
			if (!names.contains(attrName))
				names.add(attrName);
		}
		return names;
	}

	private static String escape(String value, boolean attribute) {
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>' && !attribute)
				sb.append("&gt;");
			else if (c == '"' && attribute)
				sb.append("&quot;");
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
