/*
 * Stand-in for WST's org.eclipse.wst.sse.ui.internal.StructuredTextViewer (WST is not served for today's
 * Eclipse). The source viewer of StructuredTextEditor: a projection (folding-capable) source viewer. As WST's,
 * its Format operation formats the whole document when nothing is selected (the formatting context gets its region).
 */
package org.eclipse.wst.sse.ui.internal;

import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;

public class StructuredTextViewer extends ProjectionViewer {

	public StructuredTextViewer(Composite parent, IVerticalRuler verticalRuler, IOverviewRuler overviewRuler,
			boolean showsAnnotationOverview, int styles) {
		super(parent, verticalRuler, overviewRuler, showsAnnotationOverview, styles);
	}

	/** 没有选中时格式化整个文档 */
	protected IFormattingContext createFormattingContext(int offset, int length) {
		return length == 0 ? super.createFormattingContext(0, getDocument().getLength()) : super.createFormattingContext(offset, length);
	}
}
