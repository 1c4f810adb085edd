/*
 * Structured XML text editor that serves as the source page of the multi-page editors and installs
 * XuiStructuredTextViewerConfiguration as its viewer configuration.
 */
package com.callavel.studio.ui.editors;

import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;

public class XmlEditor extends StructuredTextEditor {

    public XmlEditor() {
        super();
    }

    @Override
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        // The configuration is applied only after the superclass has built the part's controls.
        this.setSourceViewerConfiguration(new XuiStructuredTextViewerConfiguration());
    }

    @Override
    public IDocumentProvider getDocumentProvider() {
        return super.getDocumentProvider();
    }

    protected StructuredTextViewer createStructedTextViewer(Composite parent, IVerticalRuler ruler, int styles) {
        // Builds a viewer that uses this editor's overview ruler and its current visibility
        // setting.
        return new StructuredTextViewer(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles);
    }

    @Override
    protected void setSourceViewerConfiguration(SourceViewerConfiguration config) {
        super.setSourceViewerConfiguration(config);
    }
}
