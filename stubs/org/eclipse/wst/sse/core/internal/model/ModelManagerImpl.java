/*
 * Stand-in for WST's org.eclipse.wst.sse.core.internal.model.ModelManagerImpl (WST is not served for today's
 * Eclipse). Keeps one DOM model per open text document; StructuredTextEditor takes it for edit while the
 * document is open, the design pages of the multi-page editors take it for read.
 */
package org.eclipse.wst.sse.core.internal.model;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.IDocument;
import org.eclipse.wst.sse.core.internal.provisional.IModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.document.DOMModelImpl;

public class ModelManagerImpl implements IModelManager {

	private static ModelManagerImpl instance = new ModelManagerImpl();

	/** IDocument -> DOMModelImpl */
	private Map models = new HashMap();

	public static ModelManagerImpl getInstance() {
		return instance;
	}

	public synchronized IStructuredModel getExistingModelForRead(IDocument document) {
		DOMModelImpl model = (DOMModelImpl) models.get(document);
		if (model != null)
			model.addReader();
		return model;
	}

	public synchronized IStructuredModel getModelForEdit(IDocument document) {
		DOMModelImpl model = (DOMModelImpl) models.get(document);
		if (model == null) {
			model = new DOMModelImpl(document);
			models.put(document, model);
		}
		model.addEditor();
		return model;
	}

	/** 最后一个使用者释放后, 丢掉模型 */
	public synchronized void release(DOMModelImpl model) {
		if (models.get(model.getStructuredDocument()) == model)
			models.remove(model.getStructuredDocument());
		model.dispose();
	}
}
