/*
 * Stand-in for WST's org.eclipse.wst.xml.core.internal.document.ElementImpl (WST is not served for today's
 * Eclipse). An element of the DOM of a DOMModelImpl: a Xerces DOM element that knows where it starts in the
 * text, remembers the order in which its attributes were written, and whether it is written as an empty
 * tag (<a/>) while it has no children.
 */
package org.eclipse.wst.xml.core.internal.document;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * This stub builds on the Xerces element, so DOM checks and mutation events are those of Xerces.
 * WST's own ElementImpl sits on its own node classes instead.
 */
public class ElementImpl extends ElementNSImpl implements IndexedRegion {

	private static final long serialVersionUID = 1L;

	/** 是否写成 <a/> */
	private boolean emptyTag;

	/** 属性名, 按写入的先后 */
	private ArrayList attrNames = new ArrayList();

	protected ElementImpl(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) throws DOMException {
		super(ownerDocument, namespaceURI, qualifiedName);
	}

	public int getStartOffset() {
		DOMModelImpl model = ((DocumentImpl) getOwnerDocument()).getModel();
		return model == null ? 0 : model.getStartOffset(this);
	}

	public boolean isEmptyTag() {
		return emptyTag;
	}

	public void setEmptyTag(boolean isEmptyTag) {
		if (emptyTag == isEmptyTag)
			return;
		emptyTag = isEmptyTag;
		DOMModelImpl model = ((DocumentImpl) getOwnerDocument()).getModel();
		if (model != null)
			model.tagChanged(this);
	}

	/** 命名空间按所在位置的 xmlns 声明取, 没有声明时用建立时给的 */
	public String getNamespaceURI() {
		String prefix = getPrefix();
		String attrName = prefix == null || prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;
		for (Node node = this; node != null && node.getNodeType() == Node.ELEMENT_NODE; node = node.getParentNode()) {
			Attr attr = ((org.w3c.dom.Element) node).getAttributeNode(attrName);
			if (attr != null)
				return attr.getValue().length() == 0 ? null : attr.getValue();
		}
		return super.getNamespaceURI();
	}

	List getAttrNames() {
		return attrNames;
	}

	private void noteAttr(String name) {
		if (!attrNames.contains(name))
			attrNames.add(name);
	}

	public void setAttribute(String name, String value) throws DOMException {
		noteAttr(name);
		super.setAttribute(name, value);
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
		noteAttr(qualifiedName);
		super.setAttributeNS(namespaceURI, qualifiedName, value);
	}

	public Attr setAttributeNode(Attr newAttr) throws DOMException {
		noteAttr(newAttr.getName());
		return super.setAttributeNode(newAttr);
	}

	public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
		noteAttr(newAttr.getName());
		return super.setAttributeNodeNS(newAttr);
	}

	public Node cloneNode(boolean deep) {
		ElementImpl clone = (ElementImpl) super.cloneNode(deep);
		clone.attrNames = new ArrayList(attrNames);
		return clone;
	}
}
