/*
 * Supplies the tree of a container selection dialog. A workspace input yields its projects, kept
 * only when the project filter is empty or names the project. Each accessible container yields its
 * non-file members, minus excluded and build-output folder names. The setters should be called
 * before the viewer asks for children, and every query lists the resources again from the
 * workspace.
 */
package com.callavel.studio.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CallavelContainerContentProvider implements ITreeContentProvider {

	/**
	 * Empty arrays mean no filtering, and the setters ignore null, so these stay non-null.
	 */
	private String[] projectFilter = new String[] {};
	private String[] folderExclude = new String[] {};

	public void dispose() {
	}

	/**
	 * Compares the project name exactly, ignoring case, with each filter entry; for example filter
	 * {"Demo"} admits a project named "demo" but not "demo2".
	 */
	private boolean isProjectIncluded(IProject project) {
		if (projectFilter == null || projectFilter.length == 0) {
			return true;
		} else {
			String projectName = project.getName().toLowerCase();
			for (int i = 0; i < projectFilter.length; i++) {
				if (projectFilter[i].toLowerCase().equals(projectName)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Tests the lower-cased resource name for each entry as a suffix, so an entry "bin" excludes
	 * both "bin" and "webbin".
	 */
	private boolean isResourceExcluded(IResource folder) {
		String folderName = folder.getName().toLowerCase();
		for (int i = 0; i < folderExclude.length; i++) {
			if (folderName.endsWith(folderExclude[i])) {
				return true;
			}
		}
		return false;
	}

	public void setProjectFilter(String[] projectFilter) {
		if (projectFilter != null)
			this.projectFilter = projectFilter;
	}

	public void setFolderExclude(String[] folderExclude) {
		if (folderExclude != null)
			this.folderExclude = folderExclude;
	}

	public Object[] getChildren(Object element) {
		if (element instanceof IWorkspace) {
			ArrayList<IProject> listProjects = new ArrayList<IProject>();
			IProject[] projects = ((IWorkspace) element).getRoot().getProjects();
			for (int i = 0; i < projects.length; i++) {
				if (isProjectIncluded(projects[i])) {
					listProjects.add(projects[i]);
				}
			}
			return listProjects.toArray();
		}
		if (element instanceof IContainer) {
			IContainer container = (IContainer) element;
			if (container.isAccessible()) {
				try {
					List<Object> children = new ArrayList<Object>();
					IResource[] members = container.members();
					// A member is kept when it is not a file, its name ends with no exclude entry,
					// and its whole name is not exactly src, dsrc, classes or dclasses; the regex
					// test is case-sensitive.
					for (int i = 0; i < members.length; i++) {
						// only adds containers
						if ((members[i].getType() != IResource.FILE) && !isResourceExcluded(members[i])
								&& !members[i].getName().matches("src|dsrc|classes|dclasses")) {
							children.add(members[i]);
						}
					}
					return children.toArray();
				} catch (CoreException e) {
					// this should never happen because we call #isAccessible
					// before invoking #members
				}
			}
		}
		return new Object[0];
	}

	public Object[] getElements(Object element) {
		return getChildren(element);
	}

	public Object getParent(Object element) {
		if (element instanceof IResource) {
			return ((IResource) element).getParent();
		}
		return null;
	}

	/**
	 * Builds the full child list just to test emptiness, so each check lists the container's
	 * members again.
	 */
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public void showClosedProjects(boolean show) {
	}
}
