/*
 * Stand-in for WST's org.eclipse.wst.sse.core.internal.provisional.IndexedRegion (WST is not served for
 * today's Eclipse). A node of the structured model that knows where it starts in the text of its document.
 */
package org.eclipse.wst.sse.core.internal.provisional;

public interface IndexedRegion {

	/** 该节点在文档文本中的起始位置 */
	int getStartOffset();
}
