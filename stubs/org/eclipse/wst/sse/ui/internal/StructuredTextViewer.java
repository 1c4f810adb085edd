/*
 * Stand-in for WST's org.eclipse.wst.sse.ui.internal.StructuredTextViewer (WST is not served for today's
 * Eclipse). The source viewer of StructuredTextEditor: a projection (folding-capable) source viewer.
 */
package org.eclipse.wst.sse.ui.internal;

import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;

public class StructuredTextViewer extends ProjectionViewer {

	public StructuredTextViewer(Composite parent, IVerticalRuler verticalRuler, IOverviewRuler overviewRuler,
			boolean showsAnnotationOverview, int styles) {
		super(parent, verticalRuler, overviewRuler, showsAnnotationOverview, styles);
	}
}
