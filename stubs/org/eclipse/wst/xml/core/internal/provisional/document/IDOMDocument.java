/*
 * Stand-in for WST's org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument (WST is not served
 * for today's Eclipse). The W3C DOM document of an IDOMModel; it stays in step with the text (see
 * org.eclipse.wst.xml.core.internal.document.DOMModelImpl).
 */
package org.eclipse.wst.xml.core.internal.provisional.document;

import org.w3c.dom.Document;

public interface IDOMDocument extends Document {
}
