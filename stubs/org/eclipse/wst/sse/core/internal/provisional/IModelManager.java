/*
 * Stand-in for WST's org.eclipse.wst.sse.core.internal.provisional.IModelManager (WST is not served for
 * today's Eclipse). Hands out the one shared structured model of a text document, counting its readers and
 * editors; the model is dropped when the last one releases it.
 */
package org.eclipse.wst.sse.core.internal.provisional;

import org.eclipse.jface.text.IDocument;

public interface IModelManager {

	/** 文档已有的模型(供读), 没有则返回null */
	IStructuredModel getExistingModelForRead(IDocument document);

	/** 文档的模型(供编辑), 没有则建立 */
	IStructuredModel getModelForEdit(IDocument document);
}
