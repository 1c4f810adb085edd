/*
 * Stand-in for WST's org.eclipse.wst.sse.core.StructuredModelManager (WST is not served for today's Eclipse).
 * Entry point to the one model manager of the workbench.
 */
package org.eclipse.wst.sse.core;

import org.eclipse.wst.sse.core.internal.model.ModelManagerImpl;
import org.eclipse.wst.sse.core.internal.provisional.IModelManager;

public class StructuredModelManager {

	private StructuredModelManager() {
	}

	/**
	 * Never null here, unlike WST's, which returns null once its plug-in is stopping.
	 */
	public static IModelManager getModelManager() {
		return ModelManagerImpl.getInstance();
	}
}
