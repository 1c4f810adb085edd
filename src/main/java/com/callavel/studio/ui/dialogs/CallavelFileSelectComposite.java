/*
 * Workspace resource picker that reuses the tree from CallavelContainerSelectionGroup but supplies
 * its own content provider, which can list files beside folders and drop folders by name. Each
 * tree selection change is stored in selectedResource and reported to the caller's listener as a
 * Selection event whose widget is this composite. getResourceFullPath reads the stored resource.
 * setSelectedResource expands every ancestor before selecting, so a resource deep in the tree
 * becomes visible.
 */
package com.callavel.studio.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * 资源选择控件：工作空间的目录树（按项目过滤、排除指定目录），showFiles为true时也列出文件。
 */
public class CallavelFileSelectComposite extends Composite {
	private Listener listener;
	private boolean showFiles;
	/**
	 * Folder names hidden by FileContentProvider, compared with the folder name only and ignoring
	 * case.
	 */
	private String[] excludedFolders;

	private IResource selectedResource;
	private TreeViewer treeViewer;

	public CallavelFileSelectComposite(Composite parent, Listener listener,
			boolean showFiles, String message, boolean showClosedProjects,
			String[] projectFilters, String[] folderFilters,
			String[] excludedFolders) {
		super(parent, SWT.NONE);
		this.listener = listener;
		this.showFiles = showFiles;
		this.excludedFolders = excludedFolders;
		setFont(parent.getFont());

		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		setLayout(layout);
		setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(this, SWT.WRAP);
		label.setText(message);
		label.setFont(getFont());

		// FileContentProvider is an inner class, so its filtering reads showFiles and
		// excludedFolders from this instance; folderFilters goes on to the provider's own exclude
		// list.
		treeViewer = CallavelContainerSelectionGroup.createTreeViewer(this, new FileContentProvider(), showClosedProjects, projectFilters,
				folderFilters, new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						IStructuredSelection selection = (IStructuredSelection) event.getSelection();
						resourceSelectionChanged((IResource) selection.getFirstElement());
					}
				});
		Dialog.applyDialogFont(this);
	}

	private void resourceSelectionChanged(IResource resource) {
		selectedResource = resource;
		Event changeEvent = new Event();
		changeEvent.type = SWT.Selection;
		changeEvent.widget = this;
		listener.handleEvent(changeEvent);
	}

	/**
	 * 返回选中资源的完整路径，没有选中时返回null
	 */
	public IPath getResourceFullPath() {
		if (selectedResource == null)
			return null;
		return selectedResource.getFullPath();
	}

	/**
	 * 选中并展开到指定资源
	 */
	public void setSelectedResource(IResource resource) {
		// resource must not be null, since getParent is called on it.
		selectedResource = resource;
		List<IContainer> itemsToExpand = new ArrayList<IContainer>();
		IContainer parent = resource.getParent();
		while (parent != null) {
			itemsToExpand.add(0, parent);
			parent = parent.getParent();
		}
		treeViewer.setExpandedElements(itemsToExpand.toArray());
		treeViewer.setSelection(new StructuredSelection(resource), true);
	}

	/**
	 * 目录树内容：在目录之外按showFiles列出文件，并去掉excludedFolders中的目录
	 */
	private class FileContentProvider extends CallavelContainerContentProvider {
		public Object[] getChildren(Object element) {
			Object[] folders = super.getChildren(element);
			// Elements that are not containers, such as the IWorkspace input, keep the parent's
			// result as is, so excludedFolders is not applied at that level.
			if (!(element instanceof IContainer))
				return folders;
			List<Object> children = new ArrayList<Object>();
			for (int i = 0; i < folders.length; i++) {
				// The cast relies on the parent provider returning only resources for a container
				// element.
				if (!isExcludedFolder((IResource) folders[i]))
					children.add(folders[i]);
			}
			// Inaccessible containers, such as closed projects, are skipped because members throws
			// on them.
			if (showFiles && ((IContainer) element).isAccessible()) {
				try {
					IResource[] members = ((IContainer) element).members();
					for (int i = 0; i < members.length; i++) {
						// Only files are taken here; folders already come from the filtered parent
						// result, so nothing is added twice.
						if (members[i].getType() == IResource.FILE)
							children.add(members[i]);
					}
				} catch (CoreException e) {
					// On failure the folders already gathered are still returned, just without
					// files.
					e.printStackTrace();
				}
			}
			return children.toArray();
		}

		private boolean isExcludedFolder(IResource folder) {
			if (excludedFolders == null)
				return false;
			for (int i = 0; i < excludedFolders.length; i++) {
				// For example, with excludedFolders {"bin"}, folders named bin or BIN are both
				// dropped.
				if (folder.getName().equalsIgnoreCase(excludedFolders[i]))
					return true;
			}
			return false;
		}
	}
}
