/*
 * Adds a module's jar files and its classes and dclasses folders to the Java project's classpath
 * as library entries. The module is found by looking for a directory named by StudioPlugin2.BIZ in
 * the location of the selected package fragment root. canHandle enables the action, and run then
 * finds the project from the first selected element. run may ask for a new output folder and
 * whether to delete old class files, then executes addToBuildpath in the runnable context.
 * addToBuildpath derives the module paths, builds entries through createCPListElement, merges and
 * commits them, notifies listeners and returns the elements that run selects.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.ResourceExplorerPart;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.internal.resources.Folder;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.PackageFragmentRoot;
import org.eclipse.jdt.internal.corext.buildpath.BuildpathDelta;
import org.eclipse.jdt.internal.corext.buildpath.ClasspathModifier;
import org.eclipse.jdt.internal.corext.util.Messages;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.JavaPluginImages;
import org.eclipse.jdt.internal.ui.dialogs.StatusInfo;
import org.eclipse.jdt.internal.ui.viewsupport.BasicElementLabels;
import org.eclipse.jdt.internal.ui.wizards.NewWizardMessages;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.BuildPathBasePage;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.BuildPathsBlock;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPListElement;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.newsourcepage.BuildpathModifierAction;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.newsourcepage.ClasspathModifierQueries;
import org.eclipse.jdt.ui.JavaElementLabels;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * Enablement comes from canHandle and the work from run, which passes the added roots to the
 * inherited selectAndReveal.
 */
public class ResetBuildpathAction extends BuildpathModifierAction {

	/**
	 * The runnable context used by run: the site constructor supplies the workbench progress
	 * service, and the other public constructor supplies the caller's context.
	 */
	private final IRunnableContext runnableContext;
	ResourceExplorerPart resourceExplorerPart;

	/**
	 * Has no selection target and uses the workbench progress service; the label set by the
	 * private constructor is then replaced by this constructor's own text.
	 */
	public ResetBuildpathAction(IWorkbenchSite site,ResourceExplorerPart resourceExplorerPart) {
		this(site, null, PlatformUI.getWorkbench().getProgressService());
		this.resourceExplorerPart = resourceExplorerPart;
		setText("重新设置为源码路径");
	}

	/**
	 * Constructor for use without a workbench site; the given target receives the selection after
	 * a run.
	 */
	public ResetBuildpathAction(IRunnableContext context,
			ISetSelectionTarget target) {
		this(null, target, context);
	}

	/**
	 * Shared by both public constructors; it passes 0 to the superclass and sets the
	 * add-source-folder label, image and tooltip.
	 */
	private ResetBuildpathAction(IWorkbenchSite site,
			ISetSelectionTarget target, IRunnableContext context) {
		super(site, target, 0);
		runnableContext = context;
		setText(NewWizardMessages.NewSourceContainerWorkbookPage_ToolBar_AddSelSFToCP_label);
		setImageDescriptor(JavaPluginImages.DESC_ELCL_ADD_AS_SOURCE_FOLDER);
		setToolTipText(NewWizardMessages.NewSourceContainerWorkbookPage_ToolBar_AddSelSFToCP_tooltip);
	}

	/**
	 * Returns null when the action is disabled. For one selected element, the message depends on
	 * whether it is a project, a package or a resource, and any other type gives null. Several
	 * elements get the default text.
	 */
	@Override
	public String getDetailedDescription() {
		if (!isEnabled())
			return null;
		if (getSelectedElements().size() == 1) {
			Object element = getSelectedElements().get(0);
			String name = JavaElementLabels.getTextLabel(element,
					JavaElementLabels.ALL_DEFAULT);

			if (element instanceof IJavaProject)
				return Messages.format(
						NewWizardMessages.PackageExplorerActionGroup_FormText_ProjectToBuildpath,
						name);
			else if (element instanceof IPackageFragment)
				return Messages.format(
						NewWizardMessages.PackageExplorerActionGroup_FormText_PackageToBuildpath,
						name);
			else if (element instanceof IResource)
				return Messages.format(
						NewWizardMessages.PackageExplorerActionGroup_FormText_FolderToBuildpath,
						name);
			else
				return null;
		} else {
			return NewWizardMessages.PackageExplorerActionGroup_FormText_Default_toBuildpath;
		}
	}

	/**
	 * Builds a library entry for a filesystem path, or returns null when the path does not exist.
	 * It also returns null when hasClasses is true and the folder has no direct .class file, or
	 * when the project already has a library entry for the path. A JavaModelException from the
	 * lookup is printed and also gives null.
	 */
	private CPListElement createCPListElement(IJavaProject javaProject,
			String folderPath, boolean hasClasses) {
		File file = new File(folderPath);
		if (!file.exists()) {
			return null;
		}
		if (hasClasses && !containsClassFiles(folderPath)) {
			return null;
		}
		IClasspathEntry entry;
		Path newFolderPath = new Path(folderPath);
		try {
			entry = ClasspathModifier.getClasspathEntryFor(newFolderPath,
					javaProject, IClasspathEntry.CPE_LIBRARY);
			if (entry != null) {
				return null;
			}
			return new CPListElement(javaProject, IClasspathEntry.CPE_LIBRARY,
					newFolderPath, null);
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gathers the user's choices on the calling thread, then changes the classpath inside the
	 * runnable context; cancelling either dialog returns before anything is changed.
	 */
	public void run() {
		try {
			// Only the first selected element is used to find the project; an element that is not
			// a project, package or root is cast to IFolder.
			Object o = getSelectedElements().get(0);
			IJavaProject javaProject = null;
			if (o instanceof IJavaProject) {
				javaProject = (IJavaProject) o;
			} else if (o instanceof IPackageFragment) {
				javaProject = ((IPackageFragment) o).getJavaProject();
			} else if (o instanceof PackageFragmentRoot) {
				javaProject = ((PackageFragmentRoot) o).getJavaProject();
			} else {
				IFolder folder = (IFolder) o;
				javaProject = JavaCore.create(folder.getProject());
				if (javaProject == null) {
					return;
				}
			}
			Shell shell = getShell();

			IPath outputLocation = javaProject.getOutputLocation();
			// Both paths are workspace-absolute, e.g. output /p/bin and project /p. The relative
			// form p/bin has two segments, so the output folder is kept without asking. An output
			// at the project root, p, has one segment, so the query runs unless a single project
			// is selected.
			IPath outputFolder = outputLocation.makeRelative();
			IPath projectLocation = javaProject.getProject().getFullPath();
			// the output folder is only queried when it may clash with the project root
			boolean keepOutputFolder = (getSelectedElements().size() == 1 && getSelectedElements()
					.get(0) instanceof IJavaProject)
					|| (!outputLocation.equals(projectLocation) && outputFolder
							.segmentCount() != 1);
			// Both flags stay false unless the query runs and the user asks for them.
			boolean removeProject = false;
			boolean removeBinaries = false;
			if (!keepOutputFolder) {
				// Asks for a new output folder, checked by the validator for the selection;
				// declining the query returns without changes.
				ClasspathModifierQueries.OutputFolderQuery query = ClasspathModifierQueries
						.getDefaultFolderQuery(shell, outputFolder);
				if (query.doQuery(true, ClasspathModifier
						.getValidator(getSelectedElements(), javaProject), javaProject)) {
					outputFolder = query.getOutputLocation();
					removeProject = query.removeProjectFromClasspath();
					// Deleting old binaries is offered only when the project holds class files and
					// its output is the project root itself.
					boolean hasClassfiles = BuildPathsBlock
							.hasClassfiles(javaProject.getProject());
					if (hasClassfiles && outputLocation.equals(projectLocation)) {
						String title = NewWizardMessages.BuildPathsBlock_RemoveBinariesDialog_title;
						String message = Messages
								.format(NewWizardMessages.BuildPathsBlock_RemoveBinariesDialog_description,
										BasicElementLabels.getPathLabel(
												projectLocation, false));
						MessageDialog dialog = new MessageDialog(shell, title,
								null, message, MessageDialog.QUESTION,
								new String[] { IDialogConstants.YES_LABEL,
										IDialogConstants.NO_LABEL,
										IDialogConstants.CANCEL_LABEL }, 0);
						// Button index 0 (Yes) marks the binaries for deletion and 1 (No)
						// continues without deleting; any other result, such as Cancel at index 2,
						// aborts.
						int res = dialog.open();
						if (res == 0) {
							removeBinaries = true;
						} else if (res != 1) {
							return;
						}
					}
				} else {
					return;
				}
			}
			try {
				// Copied into final locals so the anonymous runnable can read them.
				final boolean finalRemoveProject = removeProject;
				final boolean finalRemoveBinaries = removeBinaries;
				final IJavaProject finalJavaProject = javaProject;
				final IPath finalOutputFolder = outputFolder;
				IRunnableWithProgress runnable = new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException  {
						try {
							List res = addToBuildpath(getSelectedElements(),
									finalJavaProject, finalOutputFolder
											.makeAbsolute(), finalRemoveProject, finalRemoveBinaries, monitor);
							selectAndReveal(new StructuredSelection(res));							
						} catch (org.eclipse.core.runtime.CoreException e1) {
							throw new InvocationTargetException(e1);
						}
					}
				};
				// Runs on the calling thread (fork false) with no cancel option; a CoreException
				// from addToBuildpath returns wrapped in InvocationTargetException.
				runnableContext.run(false, false, runnable);
			} catch (InvocationTargetException e) {
				// A wrapped CoreException is shown in a dialog; any other cause is only logged.
				if (e.getCause() instanceof org.eclipse.core.runtime.CoreException)
					showExceptionDialog(
							(org.eclipse.core.runtime.CoreException) e.getCause(),
							NewWizardMessages.AddSourceFolderToBuildpathAction_ErrorTitle);
				else
					JavaPlugin.log(e);
			} catch (InterruptedException e) {

			}
		} catch (org.eclipse.core.runtime.CoreException e) {
			// Handles a CoreException thrown before the runnable starts, for example from
			// getOutputLocation.
			showExceptionDialog(
					e,
					NewWizardMessages.AddSourceFolderToBuildpathAction_ErrorTitle);
		}
	}

	/**
	 * Changes the classpath for the given elements and returns the Java elements to select. It
	 * throws CoreException, before any progress is reported, when the project lacks the Java
	 * nature.
	 */
	private List addToBuildpath(List elements, IJavaProject project,
			IPath outputPath, boolean removeProject, boolean removeBinaries, IProgressMonitor monitor)
			throws OperationCanceledException, org.eclipse.core.runtime.CoreException {
		if (!project.getProject().hasNature(JavaCore.NATURE_ID)) {
			IStatus error = new StatusInfo();
			((StatusInfo) error).setError(NewWizardMessages.ClasspathModifier_Error_NoNatures);
			throw new org.eclipse.core.runtime.CoreException(error);
		}
		try {
			// Reserves elements.size() + 4 units; the project removal (or its skipped unit),
			// setNewEntry and commitClassPath each report one unit.
			monitor.beginTask(
					NewWizardMessages.ClasspathModifier_Monitor_AddToBuildpath,
					elements.size() + 4);
			IWorkspaceRoot wsroot = JavaPlugin.getWorkspace().getRoot();

			// Deletes class files from the current output folder, found in the workspace, when the
			// user agreed to this in run; a location that is not a container is skipped.
			if (removeBinaries) {
				IResource binLocation = wsroot.findMember(project
						.getOutputLocation());
				if (binLocation instanceof IContainer)
					if (BuildPathsBlock.hasClassfiles(binLocation))
						BuildPathsBlock.removeOldClassfiles(binLocation);
			}

			// The delta carries the tooltip text and is filled with the final entry list before
			// listeners are told.
			BuildpathDelta delta = new BuildpathDelta(getToolTipText());
			// The current entries. The same list goes to the removal, merge and commit calls, and
			// afterwards it supplies the delta's new entries.
			List existingEntries = ClasspathModifier.getExistingEntries(project);

			if (removeProject)
				ClasspathModifier.removeFromClasspath(project, existingEntries,
						new SubProgressMonitor(monitor, 1));
			else
				monitor.worked(1);

			List newEntries = new ArrayList();
			// Only package fragment roots contribute entries; other elements are passed over.
			for (int i = 0; i < elements.size(); i++) {
				Object element = elements.get(i);
				if (element instanceof IPackageFragmentRoot) {

					// Backslashes become forward slashes so the keyword search also matches
					// Windows locations.
					String folderPath = ((IPackageFragmentRoot) element)
							.getResource().getLocation().toString()
							.replace("\\", "/");
					String keyword = "/" + StudioPlugin2.BIZ + "/";
					// Uses the first occurrence of the BIZ name between slashes; a root outside
					// such a directory adds nothing.
					int firstIndex = folderPath.indexOf(keyword);
					if (firstIndex != -1) {
						String outputVarName = ".output_"
								+ folderPath.substring(
										firstIndex + keyword.length()).replace(
										"/", "_");
						IPath outputVarPath = new Path(StudioPlugin2.BIZ + "/"
								+ outputVarName);
						IPath absoluteOutputVarPath = outputVarPath
								.makeAbsolute();
						// For a root at /ws/p/B/mod/src, where B is the value of
						// StudioPlugin2.BIZ, projectPath is /ws/p. folderPath becomes /mod/src,
						// keeping the slash after B, and then /mod once the /src suffix is cut.
						String projectPath = folderPath.substring(0,
								firstIndex);
						folderPath = folderPath.substring(firstIndex
								+ keyword.length() - 1);
						if (folderPath.endsWith("/src")) {
							folderPath = folderPath.substring(0,
									folderPath.length() - 4);
						}
						// The set holds exactly one module path, so the loop body runs once.
						Set<String> newSet = new HashSet<String>();
						newSet.add(folderPath);
						for (String newFolderName : newSet) {
							// Every file directly in the module's lib folder, e.g.
							// /ws/p/B/mod/lib, whose name ends in .jar in any letter case becomes
							// an entry. A missing folder makes listFiles return null and is
							// skipped.
							String libPath = projectPath + "/" + StudioPlugin2.BIZ + newFolderName + "/lib";
							File libFolder = new File(libPath);
							File[] libFiles = libFolder.listFiles();
							if (libFiles != null) {
								for (int i1 = 0; i1 < libFiles.length; i1++) {
									String jarName = libFiles[i1].getName()
											.toLowerCase();
									if (libFiles[i1].isFile()
											&& jarName.endsWith(".jar")) {
										CPListElement jarElement = createCPListElement(
												project,
												libFiles[i1].getAbsolutePath(),
												false);
										if (jarElement != null) {
											newEntries.add(jarElement);
										}
									}
								}
							}

							// 源码目录
							String srcPath = projectPath + "/" + StudioPlugin2.BIZ + newFolderName + "/src";
							File srcFolder = new File(srcPath);
							// The classes folder is considered only when a src folder exists
							// beside it; createCPListElement still drops it if classes itself is
							// missing or is already a library entry.
							if (srcFolder.exists()) {
								String classesPath = projectPath + "/" + StudioPlugin2.BIZ + newFolderName + "/classes";
								CPListElement classesElement = createCPListElement(
										project, classesPath, false);
								if (classesElement != null) {
									newEntries.add(classesElement);
								}
							}

							// 源码目录
							srcPath = projectPath + "/" + StudioPlugin2.BIZ + newFolderName + "/dsrc";
							srcFolder = new File(srcPath);
							// Follows the same rule for the dsrc and dclasses pair.
							if (srcFolder.exists()) {
								String classesPath = projectPath + "/" + StudioPlugin2.BIZ + newFolderName + "/dclasses";
								CPListElement classesElement = createCPListElement(
										project, classesPath, false);
								if (classesElement != null) {
									newEntries.add(classesElement);
								}
							}
						}
					}
				}
			}

			// fix nesting conflicts with the existing entries
			HashSet rejectedEntries = new HashSet();
			// Resolves overlaps between the new and existing entries before they are merged;
			// rejected entries are collected in rejectedEntries.
			BuildPathBasePage.fixNestingConflicts((CPListElement[]) newEntries
					.toArray(new CPListElement[newEntries.size()]),
					(CPListElement[]) existingEntries
							.toArray(new CPListElement[existingEntries.size()]),
					rejectedEntries);

			// Merges the new entries into existingEntries, then commitClassPath writes that list
			// to the project.
			ClasspathModifier.setNewEntry(existingEntries, newEntries, project,
					new SubProgressMonitor(monitor, 1));
			ClasspathModifier.commitClassPath(existingEntries, project,
					new SubProgressMonitor(monitor, 1));

			// inform listeners
			delta.setNewEntries((CPListElement[]) existingEntries
					.toArray(new CPListElement[existingEntries.size()]));
			informListeners(delta);

			// Maps each new entry to an element to select: the project when the entry path is the
			// project path, otherwise its package fragment root. Entries with no root found are
			// left out.
			List result = new ArrayList();
			for (int i = 0; i < newEntries.size(); i++) {
				IClasspathEntry entry = ((CPListElement) newEntries.get(i))
						.getClasspathEntry();
				Object res;
				if (entry.getPath().equals(project.getPath()))
					res = project;
				else
					res = project.findPackageFragmentRoot(entry.getPath());

				if (res != null)
					result.add(res);
			}

			return result;
		} finally {
			// Runs even when an exception escapes, closing the task begun above.
			monitor.done();
		}
	}

	/**
	 * Returns true only when the selection is not empty and every element is a
	 * PackageFragmentRoot; any other element, or a CoreException during the checks, gives false.
	 */
	@Override
	protected boolean canHandle(IStructuredSelection selection) {
		if (selection.size() == 0)
			return false;
		try {
			for (Iterator iter = selection.iterator(); iter.hasNext();) {
				Object o = iter.next();

				if (!(o instanceof PackageFragmentRoot)) {
					return false;
				}

				if (o instanceof IPackageFragment) {
					IPackageFragment packageFragment = (IPackageFragment) o;

					// the default package is not accepted
					if (ClasspathModifier.isDefaultFragment(packageFragment)) {
						return false;
					}

					if (ClasspathModifier.isInExternalOrArchive(packageFragment)) {
						return false;
					}
				} else if (o instanceof IFolder) {
					IResource res = (IFolder) o;
					IJavaProject jproject = JavaCore.create(res.getProject());
					if (jproject == null || !jproject.exists()) {
						return false;
					}
					IClasspathEntry entry = ClasspathModifier
							.getClasspathEntryFor(
									((Folder) o)
											.getFullPath(),
									jproject, IClasspathEntry.CPE_SOURCE);
					if (entry != null) {
						return false;
					}
				} else if (o instanceof PackageFragmentRoot) {
				} else {
					return false;
				}
			}
		} catch (org.eclipse.core.runtime.CoreException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true when any direct child's name ends in .class; subfolders are not searched.
	 */
	private boolean containsClassFiles(String folder) {
		File file = new File(folder);
		File[] subFiles = file.listFiles();
		for (File subFile : subFiles) {
			if (subFile.getName().endsWith(".class")) {
				return true;
			}
		}
		return false;
	}
}
