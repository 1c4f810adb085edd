/*
 * Stand-in for WST's org.eclipse.wst.xml.ui.internal.tabletree.IDesignViewer (WST is not served for today's
 * Eclipse). The design page of an XML multi-page editor, fed with the text document of the source page.
 */
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Control;

public interface IDesignViewer {

	Control getControl();

	ISelectionProvider getSelectionProvider();

	String getTitle();

	void setDocument(IDocument document);
}
