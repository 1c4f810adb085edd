/*
 * Stand-in for WST's org.eclipse.wst.xml.core.internal.document.DocumentImpl (WST is not served for today's
 * Eclipse). The DOM document of a DOMModelImpl: a Xerces DOM document (with mutation events, through which
 * the model writes DOM changes back into the text) whose elements are ElementImpl.
 */
package org.eclipse.wst.xml.core.internal.document;

import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class DocumentImpl extends org.apache.xerces.dom.DocumentImpl implements IDOMDocument {

	private static final long serialVersionUID = 1L;

	private transient DOMModelImpl model;

	DocumentImpl(DOMModelImpl model) {
		super();
		this.model = model;
	}

	DOMModelImpl getModel() {
		return model;
	}

	/** 打开/关闭变更事件(解析期间关闭) */
	void setMutationEventsOn(boolean on) {
		mutationEvents = on;
	}

	public Element createElement(String tagName) throws DOMException {
		return new ElementImpl(this, null, tagName);
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
		return new ElementImpl(this, namespaceURI, qualifiedName);
	}
}
