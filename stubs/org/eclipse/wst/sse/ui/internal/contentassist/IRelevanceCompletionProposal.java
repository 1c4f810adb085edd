/*
 * Stand-in for WST's org.eclipse.wst.sse.ui.internal.contentassist.IRelevanceCompletionProposal (WST is not
 * served for today's Eclipse). A completion proposal that tells how relevant it is, for sorting.
 */
package org.eclipse.wst.sse.ui.internal.contentassist;

public interface IRelevanceCompletionProposal {

	/** 相关度, 越大越靠前 */
	int getRelevance();
}
