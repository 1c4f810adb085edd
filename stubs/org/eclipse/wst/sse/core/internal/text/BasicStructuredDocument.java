/*
 * Stand-in for WST's org.eclipse.wst.sse.core.internal.text.BasicStructuredDocument (WST is not served for
 * today's Eclipse). The text document of the files that file buffers open through
 * BasicStructuredDocumentFactory; a plain jface Document that is also an IStructuredDocument.
 */
package org.eclipse.wst.sse.core.internal.text;

import org.eclipse.jface.text.Document;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;

public class BasicStructuredDocument extends Document implements IStructuredDocument {

	public BasicStructuredDocument() {
		super();
	}
}
