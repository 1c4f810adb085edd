/*
 * Formats an XML document region through XuiPartitionFormatter as a context-based formatting
 * strategy. formatterStarts queues each context's partition and document and records its region.
 * format dequeues one pair in the same order and, for a structured document, applies the computed
 * TextEdit inside a model change bracket. formatterStops empties both queues.
 */
package com.callavel.studio.ui.editors;

import java.util.LinkedList;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TypedPosition;
import org.eclipse.jface.text.formatter.ContextBasedFormattingStrategy;
import org.eclipse.jface.text.formatter.FormattingContextProperties;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.jface.text.formatter.IFormattingStrategyExtension;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.ui.internal.Logger;

/**
 * 格式化XML文档片段
 *
 */
public class XuiFormattingStrategy extends ContextBasedFormattingStrategy implements IFormattingStrategyExtension{
	
	/** Documents to be formatted by this strategy */
	private final LinkedList mediums= new LinkedList();
	/** Partitions to be formatted by this strategy */
	private final LinkedList partitions= new LinkedList();
	
	/**
	 * Holds only the region from the most recent formatterStarts call; formatterStops does not
	 * clear it.
	 */
	private IRegion selection;
	
	private XuiPartitionFormatter partitionFormatter;

	
	public XuiFormattingStrategy() {
		partitionFormatter = new XuiPartitionFormatter();
	}
	
	@Override
	public void format() {
		super.format();
		
		// format must follow a matching formatterStarts, because removeFirst on an empty queue
		// throws NoSuchElementException.
		final IDocument document= (IDocument) mediums.removeFirst();
		final TypedPosition partition= (TypedPosition) partitions.removeFirst();
		if (document != null && partition != null && selection != null) {
			try {
				if (document instanceof IStructuredDocument) {
					IStructuredDocument structuredDocument = (IStructuredDocument) document;
					
					// getModelForEdit takes an edit reference on the model, which the outer
					// finally releases even if formatting throws.
					IStructuredModel model = StructuredModelManager.getModelManager().getModelForEdit(structuredDocument);
					if (model != null) {
						try {
							TextEdit edit = partitionFormatter.format(model, selection.getOffset(), selection.getLength()); 
							if (edit != null) {
								try {
									// The edit is applied between aboutToChangeModel and
									// changedModel. changedModel sits in a finally block, so a
									// failed apply still closes the bracket.
									model.aboutToChangeModel();
									edit.apply(document);
								} finally {
									model.changedModel();
								}
							}
						} finally {
							model.releaseFromEdit();
						}
					}
				}
			} catch (BadLocationException e) {
				Logger.log(1, e.getMessage());
			}
		}
	}
	
	@Override
	public void formatterStarts(IFormattingContext context) {
		super.formatterStarts(context);
		
		partitions.addLast(context.getProperty(FormattingContextProperties.CONTEXT_PARTITION));
		mediums.addLast(context.getProperty(FormattingContextProperties.CONTEXT_MEDIUM));
		
		selection = (IRegion)context.getProperty(FormattingContextProperties.CONTEXT_REGION);
	}
	
	@Override
	public void formatterStops() {
		super.formatterStops();
		
		partitions.clear();
		mediums.clear();
	}
}
