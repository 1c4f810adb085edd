/*
 * Lets the user pick a workspace file, folder or project from a filtered resource dialog, then
 * selects and reveals it in the explorer part's tree. The pick is selected as its Java element
 * when one exists and otherwise as the plain resource. The nested dialog narrows the standard name
 * filter so that a resource in a Java-nature project appears only if the Java model contains it.
 */
package com.callavel.studio.ui.views;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.packageview.PackagesMessages;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;
import org.eclipse.ui.dialogs.FilteredResourcesSelectionDialog;

/**
 * Opens a resource filtered on the filename.
 */
@SuppressWarnings("restriction")
public class GotoResourceAction extends Action {

	private ResourceExplorerPart explorerPart;

	public GotoResourceAction(ResourceExplorerPart explorerPart) {
		super();
		// The label text and help context id are reused from JDT.
		setText(PackagesMessages.GotoResource_action_label);
		final IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.getHelpSystem().setHelp(this, "org.eclipse.jdt.ui.goto_resource_action");
		this.explorerPart = explorerPart;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action.run()
	 */
	public void run() {
		final TreeViewer viewer = this.explorerPart.getTreeViewer();
		GotoResourceDialog dialog = new GotoResourceDialog(this.explorerPart.getSite().getShell(), ResourcesPlugin.getWorkspace().getRoot(), viewer);
		dialog.open();

		// The result may be null or empty, for example after cancel, and only an IResource first
		// element is acted on.
		Object[] elements = dialog.getResult();
		if (elements == null || elements.length == 0 || !(elements[0] instanceof IResource)) {
			return;
		}
		ISelection selection = null;
		IResource resource = (IResource) elements[0];

		// exists() is needed because create can return a handle for an element that is not
		// present, and in that case the plain resource is selected instead.
		IJavaElement element = JavaCore.create(resource);
		if (element != null && element.exists()) {
			// yeah, we have a java element
			selection = new StructuredSelection(element);
		} else {
			// fall back to the resource
			selection = new StructuredSelection(elements[0]);
		}
		// Passing true reveals the selection, expanding the tree as needed.
		viewer.setSelection(selection, true);
	}

	private static class GotoResourceDialog extends FilteredResourcesSelectionDialog {

		private IJavaModel javaModel;

		public GotoResourceDialog(Shell parentShell, IContainer container, StructuredViewer viewer) {
			// false makes the dialog single-select, and the mask limits the offered kinds to
			// files, folders and projects.
			super(parentShell, false, container, IResource.FILE | IResource.FOLDER | IResource.PROJECT);
			setTitle(PackagesMessages.GotoResource_dialog_title);
			PlatformUI.getWorkbench().getHelpSystem().setHelp(parentShell, "org.eclipse.jdt.ui.goto_resource_dialog");
			// This model of the whole workspace is what isInJavaModel tests containment against.
			this.javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
		}

		@Override
		protected ItemsFilter createFilter() {
			return new ResourceNameFilter();
		}

		private class ResourceNameFilter extends ResourceFilter {

			private ResourceNameFilter() {
				// Empty constructor
			}

			public boolean matchItem(Object item) {
				IResource resource = (IResource) item;
				// An item must pass both the inherited name-pattern match and the Java model test.
				return super.matchItem(item) && isInJavaModel(resource);
			}

			private boolean isInJavaModel(IResource resource) {

				IProject project = resource.getProject();

				try {
					// Resources in projects without the Java nature always pass, and so does any
					// CoreException from getNature, such as for a closed or missing project.
					if (project.getNature(JavaCore.NATURE_ID) == null) {
						// project has no Java nature, always show
						return true;
					}
					return GotoResourceDialog.this.javaModel.contains(resource);
				} catch (CoreException e) {
					// project does not exist or is not open: always show
					return true;
				}
			}

			/**
			 * A filter of another class never counts as equal, even with the same pattern.
			 */
			public boolean equalsFilter(ItemsFilter iFilter) {

				if (!super.equalsFilter(iFilter)) {
					return false;
				}

				if (!(iFilter instanceof ResourceNameFilter)) {
					return false;
				}

				return true;
			}

		}
	}
}
