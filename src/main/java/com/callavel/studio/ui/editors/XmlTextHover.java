/*
 * Gives hover text in an XML source viewer, using the default annotation hover but looking only at
 * the single character under the pointer.
 */
package com.callavel.studio.ui.editors;

import org.eclipse.jface.text.DefaultTextHover;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.ISourceViewer;

public class XmlTextHover extends DefaultTextHover {

    public XmlTextHover(ISourceViewer sourceViewer) {
        super(sourceViewer);
    }

    @Override
    public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
        // A one-character region replaces the default word lookup, so even punctuation or markup
        // characters get a hover.
        return new Region(offset, 1);
    }

}
