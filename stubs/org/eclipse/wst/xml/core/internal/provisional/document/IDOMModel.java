/*
 * Stand-in for WST's org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel (WST is not served for
 * today's Eclipse). The structured model of an XML text document, giving its DOM.
 */
package org.eclipse.wst.xml.core.internal.provisional.document;

import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;

public interface IDOMModel extends IStructuredModel {

	IDOMDocument getDocument();
}
