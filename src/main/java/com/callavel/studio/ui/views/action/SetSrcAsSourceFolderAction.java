/*
 * Expands each selected folder into the src and dsrc folders beneath it that are not yet source
 * entries. It then runs the parent add-to-build-path action on that list. During super.run,
 * getSelectedElements returns the collected list instead of the tree selection, and srcFolders is
 * cleared afterwards.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.views.ResourceExplorerPart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.corext.buildpath.ClasspathModifier;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;

/**
 * 设置src为源码目录：把选中目录(或其下各级模块目录)中的src、dsrc目录加入构建路径，
 * build输出连接到对应的classes、dclasses目录
 */
@SuppressWarnings("restriction")
public class SetSrcAsSourceFolderAction extends AddStudioFolderToBuildpathAction {

	// 执行时要加入构建路径的src/dsrc目录
	private List<IFolder> srcFolders;

	public SetSrcAsSourceFolderAction(IWorkbenchSite site, ResourceExplorerPart resourceExplorer) {
		super(site, resourceExplorer);
		setText("设置src为源码目录");
		setToolTipText("设置src为源码目录");
	}

	/**
	 * While srcFolders is set, the parent action works on the collected folders instead of the
	 * selection.
	 */
	protected List<?> getSelectedElements() {
		if (srcFolders != null)
			return srcFolders;
		return super.getSelectedElements();
	}

	public void run() {
		List<IFolder> folders = new ArrayList<IFolder>();
		try {
			// Calls the parent's getSelectedElements to read the real selection; the cast holds
			// because canHandle accepts only folders.
			for (Iterator<?> it = super.getSelectedElements().iterator(); it.hasNext();) {
				IFolder folder = (IFolder) it.next();
				collectSrcFolders(folder, JavaCore.create(folder.getProject()), folders);
			}
		} catch (CoreException e) {
			showExceptionDialog(e, "设置src为源码目录");
			return;
		}
		// If nothing is found, a message is shown and the build path is left unchanged.
		if (folders.isEmpty()) {
			MessageDialog.openInformation(getShell(), "提示", "没有需要设置为源码目录的src或dsrc目录");
			return;
		}
		srcFolders = folders;
		try {
			super.run();
		} finally {
			srcFolders = null;
		}
	}

	private void collectSrcFolders(IFolder folder, IJavaProject project, List<IFolder> result) throws CoreException {
		String name = folder.getName();
		// A src or dsrc folder ends the descent whether or not it is added. For example, selecting
		// order with order/src and order/sub/dsrc collects both; a src already on the build path
		// is skipped.
		if (name.equals("src") || name.equals("dsrc")) {
			if (ClasspathModifier.getClasspathEntryFor(folder.getFullPath(), project, IClasspathEntry.CPE_SOURCE) == null)
				result.add(folder);
			return;
		}
		// Hidden folders, output folders and lib are not searched.
		if (name.startsWith(".") || name.equals("classes") || name.equals("dclasses") || name.equals("lib"))
			return;
		IResource[] members = folder.members();
		for (int i = 0; i < members.length; i++) {
			if (members[i] instanceof IFolder)
				collectSrcFolders((IFolder) members[i], project, result);
		}
	}

	protected boolean canHandle(IStructuredSelection selection) {
		// An empty selection, any non-folder, or a folder outside an existing Java project
		// disables the action.
		if (selection.size() == 0)
			return false;
		for (Iterator<?> it = selection.iterator(); it.hasNext();) {
			Object o = it.next();
			if (!(o instanceof IFolder))
				return false;
			IJavaProject project = JavaCore.create(((IFolder) o).getProject());
			if (project == null || !project.exists())
				return false;
		}
		return true;
	}
}
