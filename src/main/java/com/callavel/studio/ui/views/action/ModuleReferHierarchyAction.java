/*
 * Opens the module reference hierarchy view for the selected folder. The module name is the
 * folder's path relative to the BIZ path, using forward slashes. Nothing happens unless the first
 * selected element is a folder.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.commands.CommandIds;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ModuleReferenceHierarchyView;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * 显示BIZ模块的引用关系(正向引用和反向引用)
 */
public class ModuleReferHierarchyAction extends Action {
	private ResourceExplorerPart explorer;

	public ModuleReferHierarchyAction(ResourceExplorerPart explorer) {
		super("模块引用关系");
		setToolTipText("模块引用关系");
		this.explorer = explorer;
		setImageDescriptor(ImageDescriptor.createFromImage(ImageManager.getIconByFileName("refer_module.gif")));
		setActionDefinitionId(CommandIds.MODULE_HIERARCHY);
	}

	public void run() {
		IStructuredSelection selection = (IStructuredSelection) explorer.getTreeViewer().getSelection();
		Object element = selection.getFirstElement();
		// Only the first selected element is used.
		if (!(element instanceof IFolder))
			return;
		// 模块名：BIZ目录下的路径，与ModuleReferenceProvider中的模块名一致
		String module;
		String str;
		try {
			// Canonical paths on both sides make the prefix comparison independent of relative
			// segments and links.
			module = ((IFolder) element).getLocation().toFile().getCanonicalPath();
			str = new File(StudioConfig.getBIZPath()).getCanonicalPath().replaceAll("\\\\", "/");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Both strings use forward slashes before slicing, so the lengths line up. For example,
		// BIZ path /w/BIZ and folder /w/BIZ/demo/order give the module /demo/order; this relies on
		// the folder lying under the BIZ path.
		module = module.replaceAll("\\\\", "/");
		module = module.substring(str.length());

		IWorkbenchPage page = explorer.getSite().getPage();
		try {
			// showView opens the view or activates an existing one; initialize is called only
			// after the view exists.
			ModuleReferenceHierarchyView view = (ModuleReferenceHierarchyView) page.showView(ModuleReferenceHierarchyView.ID);
			view.initialize(module);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}
}
