/*
 * Chooses the default editor for a file whose name also matches one of the studio's own content
 * types, even when a broader type such as XML by extension won the match. The editor-input variant
 * only forwards the file name to the name-based variant. Both editor-list overrides return their
 * input array unchanged.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.StudioPlugin2;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IEditorAssociationOverride;

/**
 * 内容类型按文件名模式(如*.function.xml、*.widget.xml)的匹配排在按扩展名(xml)的之后，这些文件先被认作XML，用文本编辑器打开。
 * 文件名匹配工作室的内容类型时，默认编辑器取该内容类型的编辑器(用户用"打开方式"选过的编辑器不换)
 */
public class ModelEditorAssociationOverride implements IEditorAssociationOverride {

	public IEditorDescriptor overrideDefaultEditor(IEditorInput editorInput, IContentType contentType, IEditorDescriptor editorDescriptor) {
		return overrideDefaultEditor(editorInput.getName(), contentType, editorDescriptor);
	}

	public IEditorDescriptor overrideDefaultEditor(String fileName, IContentType contentType, IEditorDescriptor editorDescriptor) {
		IEditorRegistry registry = PlatformUI.getWorkbench().getEditorRegistry();
		// A descriptor that differs from the registry default for the matched type was picked
		// explicitly, for example through Open With, so it is kept.
		if (editorDescriptor != null && editorDescriptor != registry.getDefaultEditor(fileName, contentType))
			return editorDescriptor;
		for (IContentType type : Platform.getContentTypeManager().findContentTypesFor(fileName)) {
			// Only content type ids prefixed by the plugin id and a dot count, and the type
			// already matched is skipped.
			if (type.getId().startsWith(StudioPlugin2.PLUGIN_ID + ".") && !type.equals(contentType)) {
				IEditorDescriptor descriptor = registry.getDefaultEditor(fileName, type);
				if (descriptor != null)
					return descriptor;
			}
		}
		// No studio content type offered a default editor, so the incoming choice stands, even if
		// it is null.
		return editorDescriptor;
	}

	public IEditorDescriptor[] overrideEditors(IEditorInput editorInput, IContentType contentType, IEditorDescriptor[] editorDescriptors) {
		return editorDescriptors;
	}

	public IEditorDescriptor[] overrideEditors(String fileName, IContentType contentType, IEditorDescriptor[] editorDescriptors) {
		return editorDescriptors;
	}
}
