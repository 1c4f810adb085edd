/*
 * Stand-in for WST's org.eclipse.wst.sse.core.internal.filebuffers.BasicStructuredDocumentFactory (WST is not
 * served for today's Eclipse). Registered on org.eclipse.core.filebuffers.documentCreation, it makes file
 * buffers create IStructuredDocuments for the XML files of the studio.
 */
package org.eclipse.wst.sse.core.internal.filebuffers;

import org.eclipse.core.filebuffers.IDocumentFactory;
import org.eclipse.jface.text.IDocument;
import org.eclipse.wst.sse.core.internal.text.BasicStructuredDocument;

public class BasicStructuredDocumentFactory implements IDocumentFactory {

	/**
	 * Always a plain BasicStructuredDocument, whereas WST's asks the model handler of its content
	 * type for the structured document.
	 */
	public IDocument createDocument() {
		return new BasicStructuredDocument();
	}
}
