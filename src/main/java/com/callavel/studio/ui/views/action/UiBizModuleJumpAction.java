/*
 * Switches the resource explorer's selection from a folder or file in one of two projects, named
 * by StudioPlugin2.UI and StudioPlugin2.BIZ, to the same relative folder in the other. run
 * computes the path of the selected element inside its project, dropping the file name for files,
 * and prefixes the opposite project name. revealModule resolves that path against the workspace
 * root and selects it in the explorer, or reports through an information dialog that it is absent.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.ResourceExplorerPart;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;

public class UiBizModuleJumpAction extends Action implements ISelectionChangedListener{
	
	/**
	 * Supplies both the tree whose selection drives run and the selectAndReveal target.
	 */
	private ResourceExplorerPart explorer;
	/**
	 * Overwritten at every run call; nothing else reads it.
	 */
	private IStructuredSelection selection;
	
	public UiBizModuleJumpAction(ResourceExplorerPart explorer) {
		super("\u6a21\u5757\u524d\u540e\u53f0\u5207\u6362");
		this.explorer = explorer;
		this.setAccelerator(SWT.CTRL|'J');
		this.setActionDefinitionId("com.callavel.studio.action.UiBizModuleJumpAction");
	}
	
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
	}

	@Override
	public void run() {
		// Any elements after the first are ignored, and an element that is neither an IFolder nor
		// an IFile leaves the view unchanged.
		selection = (IStructuredSelection) explorer.getTreeViewer().getSelection();
		Object element = selection.getFirstElement();
		
		if(element instanceof IFolder) {//资源节点是文件夹
			// The portable string already uses forward slashes; the replaceAll also turns any
			// backslash into one.
			String modulePath = ((IFolder)element).getFullPath().toPortableString().replaceAll("\\\\", "/");
			if(modulePath.contains("/" + StudioPlugin2.UI + "/")) {//当前选中的是前台模块
				String bizModulePath = "/" + StudioPlugin2.BIZ;
				// Removes the leading "/" + UI characters, so /UI/a/b becomes /a/b, which
				// revealModule searches as /BIZ/a/b. A UI segment deeper in the path still strips
				// the same count of leading characters.
				modulePath = modulePath.substring(("/" + StudioPlugin2.UI).length());
				try {
					revealModule(bizModulePath, modulePath);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			else if(modulePath.contains("/" + StudioPlugin2.BIZ + "/")) {//当前选中的是后台模块
				String uiModulePath = "/" + StudioPlugin2.UI;
				// Mirror of the UI case: /BIZ/a/b becomes /a/b and is searched under the UI
				// project.
				modulePath = modulePath.substring(("/" + StudioPlugin2.BIZ).length());
				try {
					revealModule(uiModulePath, modulePath);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
		else if(element instanceof IFile) {//资源节点是文件
			String path = ((IFile)element).getFullPath().toPortableString().replaceAll("\\\\", "/");
			if(path.contains("/" + StudioPlugin2.UI + "/")) {//当前选中的是前台模块下的文件，则模块前后台切换时，切换到后台同级目录
				String bizModulePath = "/" + StudioPlugin2.BIZ;
				// The end index at the last slash keeps the containing folder, so /UI/a/x.page
				// gives /a and the sibling folder /BIZ/a is revealed.
				path = path.substring(("/" + StudioPlugin2.UI).length(), path.lastIndexOf("/"));
				try {
					revealModule(bizModulePath, path);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			else if(path.contains("/" + StudioPlugin2.BIZ + "/")) {//当前选中的是后台模块下的文件，则模块前后台切换时，切换到前台同级目录
				String uiModulePath = "/" + StudioPlugin2.UI;
				path = path.substring(("/" + StudioPlugin2.BIZ).length(), path.lastIndexOf("/"));
				try {
					revealModule(uiModulePath, path);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The first argument starts with a slash so that appending moduleName, which also starts with
	 * one, forms a full workspace path for findMember.
	 */
	private boolean revealModule(String projectName, String moduleName) throws CoreException {
		Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();
		//项目根节点
		IWorkspaceRoot root = workspace.getRoot();
		if(root.getProject(projectName)==null) {
			MessageDialog.openInformation(null, "\u63d0\u793a", "\u5de5\u4f5c\u7a7a\u95f4\u4e2d\u627e\u4e0d\u5230\u5de5\u7a0b"+projectName);
			return false;
		}
		String modulePath = projectName + moduleName;
		IPath path = new Path(modulePath);
		IResource root_find = root.findMember(path);
		
		// Runs after findMember, so it changes only the project name printed in the dialogs.
		if(projectName.startsWith("/")) {
			projectName = projectName.replaceFirst("/", "");
		}
		
		// Only a folder result is revealed; null, a file or a project leads to the not-found
		// message.
		if(root_find instanceof IFolder){
			IFolder root_module = (IFolder)root_find;
			if(!root_module.exists()){
				MessageDialog.openInformation(null, "\u63d0\u793a", projectName+" \u4e0b\u627e\u4e0d\u5230\u5bf9\u5e94\u7684\u6a21\u5757"+moduleName);
				return false;
			}
			explorer.selectAndReveal(root_module);
			return true;
		}
		else {
			MessageDialog.openInformation(null, "\u63d0\u793a", projectName+" \u4e0b\u627e\u4e0d\u5230\u5bf9\u5e94\u7684\u6a21\u5757"+moduleName);
			return false;
		}
	}
}
