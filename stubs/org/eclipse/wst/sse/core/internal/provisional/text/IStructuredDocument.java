/*
 * Stand-in for WST's org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument (WST is not served
 * for today's Eclipse). Marks the text documents that the structured-text tools create (see
 * org.eclipse.wst.sse.core.internal.filebuffers.BasicStructuredDocumentFactory).
 */
package org.eclipse.wst.sse.core.internal.provisional.text;

import org.eclipse.jface.text.IDocument;

public interface IStructuredDocument extends IDocument {
}
