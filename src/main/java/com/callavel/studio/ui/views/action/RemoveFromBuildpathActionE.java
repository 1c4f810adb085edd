/*
 * Extends JDT's remove-from-build-path action. Before the removal it records the output locations
 * of the selected source roots. After the removal it deletes any of those output folders that are
 * linked and no longer named by an entry of the project's raw classpath.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.views.ResourceExplorerPart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.newsourcepage.RemoveFromBuildpathAction;
import org.eclipse.ui.IWorkbenchSite;

/**
 * 移出构建路径：源码目录移出构建路径后，同时删除添加时在项目根目录建立的build输出连接(.output_xxx)
 */
@SuppressWarnings("restriction")
public class RemoveFromBuildpathActionE extends RemoveFromBuildpathAction {

	ResourceExplorerPart resourceExplorer;

	public RemoveFromBuildpathActionE(IWorkbenchSite site, ResourceExplorerPart resourceExplorer) {
		super(site);
		this.resourceExplorer = resourceExplorer;
	}

	public void run() {
		// 记下选中源码目录的build输出连接
		List<IPath> outputs = new ArrayList<IPath>();
		List<IJavaProject> projects = new ArrayList<IJavaProject>();
		for (Iterator<?> it = getSelectedElements().iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof IPackageFragmentRoot) {
				IPackageFragmentRoot root = (IPackageFragmentRoot) o;
				try {
					// Entries without their own output location use the project default and are
					// not recorded.
					IClasspathEntry entry = root.getRawClasspathEntry();
					if (entry != null && entry.getOutputLocation() != null) {
						outputs.add(entry.getOutputLocation());
						projects.add(root.getJavaProject());
					}
				} catch (JavaModelException e) {
					e.printStackTrace();
				}
			}
		}

		// The classpath change happens here, so the check below sees the classpath after the
		// removal.
		super.run();

		for (int i = 0; i < outputs.size(); i++) {
			IPath output = outputs.get(i);
			// getFolder returns a handle even for a folder that does not exist. Such a handle is
			// not linked and is skipped.
			IFolder folder = ResourcesPlugin.getWorkspace().getRoot().getFolder(output);
			// Real, unlinked folders and outputs still named by another entry are kept.
			if (!folder.isLinked() || isOutputInUse(projects.get(i), output))
				continue;
			try {
				// 只删除连接，不删除连接到的目录
				folder.delete(IResource.FORCE, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports true when the project's raw classpath fails to load, so the folder is kept.
	 */
	private boolean isOutputInUse(IJavaProject project, IPath output) {
		try {
			IClasspathEntry[] entries = project.getRawClasspath();
			for (int i = 0; i < entries.length; i++) {
				if (output.equals(entries[i].getOutputLocation()))
					return true;
			}
		} catch (JavaModelException e) {
			e.printStackTrace();
			return true;
		}
		return false;
	}
}
