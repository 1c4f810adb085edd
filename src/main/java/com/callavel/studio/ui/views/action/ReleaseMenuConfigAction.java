/*
 * Runs the function-menu release wizard for the selected folder. It passes the folder's project
 * name and its project-relative path, prefixed with a slash, as the module name. Nothing happens
 * unless the first selected element is a folder.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.ReleaseMenuConfigWizard;
import com.callavel.studio.wizard.ReleaseMenuConfigWizardDialog;

import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

/**
 * 发布功能菜单：为选中的UI模块生成功能树配置(function.xml)
 */
public class ReleaseMenuConfigAction extends Action {
	private ResourceExplorerPart explorer;

	public ReleaseMenuConfigAction(ResourceExplorerPart explorer) {
		super("发布功能菜单");
		setToolTipText("发布功能菜单");
		this.explorer = explorer;
		setImageDescriptor(ImageManager.getImageDescriptor("icons/new_plm_file.gif"));
	}

	public void run() {
		IStructuredSelection selection = (IStructuredSelection) explorer.getTreeViewer().getSelection();
		Object element = selection.getFirstElement();
		if (!(element instanceof IFolder))
			return;
		IFolder folder = (IFolder) element;

		ReleaseMenuConfigWizard wizard = new ReleaseMenuConfigWizard();
		wizard.init(PlatformUI.getWorkbench(), selection);
		// Only the project name is passed, not the full path.
		wizard.setProjectName(folder.getProject().getName());
		// 模块路径，如 /demo/order
		wizard.setModuleName("/" + folder.getProjectRelativePath().toString());

		ReleaseMenuConfigWizardDialog dialog = new ReleaseMenuConfigWizardDialog(explorer.getSite().getShell(), wizard);
		// The shell exists only after create, so the title is set afterwards.
		dialog.create();
		dialog.getShell().setText("发布功能菜单");
		dialog.open();
	}
}
