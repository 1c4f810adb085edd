/*
 * Stand-in for WST's org.eclipse.wst.sse.core.internal.provisional.IStructuredModel (WST is not served for
 * today's Eclipse). A model shared by all who work on one text document; each user takes it for read or for
 * edit from the IModelManager and gives it back with releaseFromRead/releaseFromEdit. Changes between
 * aboutToChangeModel and changedModel are taken as one batch.
 */
package org.eclipse.wst.sse.core.internal.provisional;

public interface IStructuredModel {

	void releaseFromRead();

	void releaseFromEdit();

	/** 开始一批修改 */
	void aboutToChangeModel();

	/** 结束一批修改 */
	void changedModel();
}
