/*
 * Implements a workbench action that adds selected Java projects, packages or folders to a Java
 * project's build path as source entries. run takes the project from the first selected element
 * and asks about the output folder and old class files only when the project root is the output
 * location. It then runs addToBuildpath in the runnable context without forking. For a folder
 * whose workspace path contains the StudioPlugin2.BIZ segment, addToBuildpath also links a
 * per-module output folder into the project root and sends the new entry's output there. It then
 * adds the module's lib jars and compiled class folders as library entries, while canHandle
 * decides when the action is enabled.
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

import org.eclipse.core.internal.resources.Folder;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.corext.buildpath.BuildpathDelta;
import org.eclipse.jdt.internal.corext.buildpath.CPJavaProject;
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

public class AddStudioFolderToBuildpathAction extends BuildpathModifierAction {

	/**
	 * Context that run executes the build path change in; the site constructor takes it from the
	 * workbench progress service.
	 */
	private final IRunnableContext runnableContext;
	ResourceExplorerPart resourceExplorer;

	/**
	 * Used from a view: no selection target is set, and progress goes through the workbench
	 * progress service.
	 */
	public AddStudioFolderToBuildpathAction(IWorkbenchSite site, ResourceExplorerPart resourceExplorer) {
		this(site, null, PlatformUI.getWorkbench().getProgressService());
		this.resourceExplorer = resourceExplorer;
	}

	/**
	 * Used where the caller supplies its own runnable context and selection target; no workbench
	 * site is set.
	 */
	public AddStudioFolderToBuildpathAction(IRunnableContext runnableContext, ISetSelectionTarget target) {
		this(null, target, runnableContext);
	}

	/**
	 * Sets the label, icon and tooltip shared by both public constructors; the tooltip text later
	 * also names the BuildpathDelta.
	 */
	private AddStudioFolderToBuildpathAction(IWorkbenchSite site, ISetSelectionTarget target, IRunnableContext runnableContext) {
		super(site, target, 0);
		this.runnableContext= runnableContext;
		setText(NewWizardMessages.NewSourceContainerWorkbookPage_ToolBar_AddSelSFToCP_label);
		setImageDescriptor(JavaPluginImages.DESC_ELCL_ADD_AS_SOURCE_FOLDER);
		setToolTipText(NewWizardMessages.NewSourceContainerWorkbookPage_ToolBar_AddSelSFToCP_tooltip);
	}

	public String getDetailedDescription() {
		if (!isEnabled())
			return null;

		// With several elements selected, a generic text is shown instead of naming one element.
		if (getSelectedElements().size() != 1)
			return NewWizardMessages.PackageExplorerActionGroup_FormText_Default_toBuildpath;

		Object o= getSelectedElements().get(0);

		String name= JavaElementLabels.getTextLabel(o, JavaElementLabels.ALL_DEFAULT);

		if (o instanceof IJavaProject)
			return Messages.format(NewWizardMessages.PackageExplorerActionGroup_FormText_ProjectToBuildpath, name);
		else if (o instanceof IPackageFragment)
			return Messages.format(NewWizardMessages.PackageExplorerActionGroup_FormText_PackageToBuildpath, name);
		else if (o instanceof IResource) {
			return Messages.format(NewWizardMessages.PackageExplorerActionGroup_FormText_FolderToBuildpath, name);
		}
		return null;
	}

	/**
	 * Recreates project/linkFolder as a link to the file system directory linkedFolder, making
	 * that directory first if it is missing. An existing folder of that name is deleted with force
	 * so the link matches the current target; if the delete fails, the folder still exists and no
	 * link is made. Failures are printed, not thrown, so the caller carries on either way.
	 */
	private void createLinkedFolder(IProject project, String linkFolder, String linkedFolder, IProgressMonitor monitor) {
		IFolder folder = project.getProject().getFolder(linkFolder);
		if (folder.exists()) {
			try {
				folder.delete(true, monitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		if (!folder.exists()) {
			File filePath = new File(linkedFolder);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
			IPath path = new org.eclipse.core.runtime.Path(linkedFolder);
			try {
				// 连接
				folder.createLink(path, 0, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a new library entry for an absolute path, or returns null when the path does not
	 * exist, when check is set and no class file lies directly inside it, when the project already
	 * has a library entry for the path, or when that lookup throws. Callers rely on the null cases
	 * to skip duplicates.
	 */
	private CPListElement createClasspathElement(IJavaProject project, String path, boolean check) {
		File f = new File(path);
		if (f.exists()) {
			if (check && !containsClassFiles(path)) {
				return null;
			}
			IPath iPath = new org.eclipse.core.runtime.Path(path);
			try {
				if (ClasspathModifier.getClasspathEntryFor(iPath, project, IClasspathEntry.CPE_LIBRARY) != null) {
					return null;
				} else {
					return new CPListElement(project, IClasspathEntry.CPE_LIBRARY, iPath, null);
				}
			} catch (JavaModelException e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * Looks only at the directory's direct children, not subdirectories, and stops at the first
	 * name ending in .class.
	 */
	private boolean containsClassFiles(String path) {
		File classPath = new File(path);
		File[] fs = classPath.listFiles();
		for (File f : fs) {
			if (f.getName().endsWith(".class")) {
				return true;
			}
		}
		return false;
	}

	public void run() {
		try {
			// Only the first selected element picks the project, and every selected element is
			// added to that one project.
			Object firstElement= getSelectedElements().get(0);
			final IJavaProject javaProject;
			if (firstElement instanceof IJavaProject) {
				javaProject= (IJavaProject) firstElement;
			} else if (firstElement instanceof IPackageFragment) {
				javaProject= ((IPackageFragment) firstElement).getJavaProject();
			} else {
				// Any other element is cast to IFolder, the only remaining type that canHandle
				// accepts.
				javaProject= JavaCore.create(((IFolder)firstElement).getProject());
				if (javaProject == null)
					return;
			}

			Shell shell= getShell();
			IPath path= javaProject.getOutputLocation();
			IPath outputfolder= path.makeRelative();
			IPath location= javaProject.getProject().getFullPath();
			final IPath outputFolder;
			final boolean removeFromClasspath;
			final boolean removeBinaries;

			// The dialogs are skipped when the single selection is a project, or when output lies
			// below the project: for project /P with output /P/bin, the relative path P/bin has
			// two segments. With output /P, equal to the project path, the user is asked for a new
			// output folder.
			if ((getSelectedElements().size() == 1 && getSelectedElements().get(0) instanceof IJavaProject) || (!path.equals(location) && outputfolder.segmentCount() != 1)) {
				removeFromClasspath= false;
				removeBinaries= false;
				outputFolder= outputfolder;
			} else {
				ClasspathModifierQueries.OutputFolderQuery outputFolderQuery= ClasspathModifierQueries.getDefaultFolderQuery(shell, outputfolder);
				// Cancelling the output folder query ends the action with nothing changed.
				if (outputFolderQuery.doQuery(true, ClasspathModifier.getValidator(getSelectedElements(), javaProject), javaProject)) {
					outputFolder= outputFolderQuery.getOutputLocation();
					removeFromClasspath= outputFolderQuery.removeProjectFromClasspath();
					// Deleting old class files is only offered when the project root itself is the
					// current output; any answer other than Yes or No aborts the action.
					if (BuildPathsBlock.hasClassfiles(javaProject.getProject()) && path.equals(location)) {
						String title= NewWizardMessages.BuildPathsBlock_RemoveBinariesDialog_title;
						String message= Messages.format(NewWizardMessages.BuildPathsBlock_RemoveBinariesDialog_description, BasicElementLabels.getPathLabel(location, false));
						MessageDialog messageDialog= new MessageDialog(shell, title, null, message, MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
						int pressedButton= messageDialog.open();
						if (pressedButton == 0)
							removeBinaries= true;
						else if (pressedButton == 1)
							removeBinaries= false;
						else
							return;
					}
					else
						removeBinaries= false;
				} else {
					return;
				}
			}

			try {
				IRunnableWithProgress runnable= new IRunnableWithProgress() {
					public void run(IProgressMonitor pm) throws InvocationTargetException, InterruptedException {
						try {
							// makeAbsolute turns a relative path such as P/bin into /P/bin; the
							// roots returned are then selected and revealed.
							List selected= addToBuildpath(getSelectedElements(), javaProject, outputFolder.makeAbsolute(), removeFromClasspath, removeBinaries, pm);
							selectAndReveal(new StructuredSelection(selected));
						} catch (CoreException e) {
							// run may only throw these two exception types, so the CoreException
							// is wrapped here and unwrapped below for the error dialog.
							throw new InvocationTargetException(e);
						}
					}
				};
				// Runs in the calling thread (fork false) and cannot be cancelled.
				runnableContext.run(false, false, runnable);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof CoreException)
					showExceptionDialog((CoreException)e.getCause(), NewWizardMessages.AddSourceFolderToBuildpathAction_ErrorTitle);
				else
					JavaPlugin.log(e);
			} catch (InterruptedException e) {
			}
		} catch (CoreException e) {
			showExceptionDialog(e, NewWizardMessages.AddSourceFolderToBuildpathAction_ErrorTitle);
		}
	}

	/**
	 * Edits a list of the project's existing entries and commits it once at the end, so listeners
	 * get a single delta. Throws a CoreException if the project lacks the Java nature. Returns,
	 * for each changed entry, the project when the entry's path is the project path, otherwise its
	 * package fragment root, leaving out entries without one.
	 */
	@SuppressWarnings("rawtypes")
	private List addToBuildpath(List resources, IJavaProject project, IPath outputLocation, boolean remove, boolean binFiles, IProgressMonitor monitor) throws OperationCanceledException, CoreException {
		if (!project.getProject().hasNature(JavaCore.NATURE_ID)) {
			StatusInfo status= new StatusInfo();
			status.setError(NewWizardMessages.ClasspathModifier_Error_NoNatures);
			throw new CoreException(status);
		}

		try {
			// Work units cover the optional clearing, one per selected element, and the later set
			// and commit steps.
			monitor.beginTask(NewWizardMessages.ClasspathModifier_Monitor_AddToBuildpath, resources.size() + 4);
			IWorkspaceRoot root= JavaPlugin.getWorkspace().getRoot();
			// Class files in the old output container are deleted before any output location
			// changes.
			if (binFiles) {
				IResource oldBin= root.findMember(project.getOutputLocation());
				if (oldBin instanceof IContainer) {
					if (BuildPathsBlock.hasClassfiles(oldBin)) {
						BuildPathsBlock.removeOldClassfiles(oldBin);
					}
				}
			}
			BuildpathDelta delta= new BuildpathDelta(getToolTipText());
			List newEntries= ClasspathModifier.getExistingEntries(project);
			ArrayList changedElements= new ArrayList();
			// remove all on CP first
			if (remove)
				ClasspathModifier.removeFromClasspath(project, newEntries, new SubProgressMonitor(monitor, 1));
			else
				monitor.worked(1);

			for (int i= 0; i < resources.size(); i++) {
				Object element= resources.get(i);
				if (element instanceof IResource) {
					IResource resource= (IResource) element;
					CPListElement entry= ClasspathModifier.addToClasspath((IResource) element, newEntries, changedElements, project, new SubProgressMonitor(monitor, 1));
					changedElements.add(entry);
					// Defaults treat the folder as a src folder whose output goes to a sibling
					// classes folder; a location ending in /dsrc switches to dsrc and dclasses.
					String srcName = "/src";
					String dstName = "classes";
					// Backslashes become slashes so the suffix tests and path joins below work on
					// Windows locations.
					String absPath = resource.getLocation().toString().replace("\\", "/");
					
					if (absPath.endsWith("/dsrc")) {
						srcName = "dsrc";
						dstName = "dclasses";
					}
					String biz = "/" + StudioPlugin2.BIZ + "/";
					String fullPath = resource.getFullPath().toString(); // 工作空间路径"/BIZ/..."，BIZ目录可以是model目录本身
					// Only folders whose workspace path contains the BIZ segment get a linked
					// output and module dependencies; others keep just the source entry added
					// above.
					int idx = fullPath.indexOf(biz);
					// Example: folder /P/<BIZ>/mod/src located at D:/w/<BIZ>/mod/src gives the
					// link name .output_mod_src, and the link points at D:/w/<BIZ>/mod/classes.
					if (idx != -1) {
						// build输出名称
						String linkFolder = ".output_" + fullPath.substring(idx + biz.length()).replace("/", "_");
						// build输出路径
						String linkedFolder = (absPath.endsWith(srcName) ? absPath.substring(0, absPath.length() - srcName.length()) : absPath).replace(biz, "/" + StudioPlugin2.BIZ + "/") + "/"
								+ dstName;
						// 1.连接build输出到项目根目录，名称为.output_xxx
						createLinkedFolder(project.getProject(), linkFolder, linkedFolder, monitor);
						// 2.设置build输出，使用连接后的build输出目录
						ClasspathModifier.setOutputLocation(entry, new org.eclipse.core.runtime.Path("/" + project.getProject().getName() + "/" + linkFolder).makeAbsolute(), false, CPJavaProject.createFromExisting(project));
						// 3.处理项目依赖
						String bizPath = absPath.substring(0, absPath.length() - (fullPath.length() - idx - biz.length() + 1)); // BIZ目录
						// bizPath above cuts from the location as many characters as this
						// substring holds, /mod/src in the example, leaving D:/w/<BIZ>; that needs
						// the location to end with the same tail as the workspace path.
						// subFolderName then drops the src suffix to become /mod.
						String subFolderName = fullPath.substring(idx + biz.length() - 1);
						if (subFolderName.endsWith(srcName)) {
							subFolderName = subFolderName.substring(0, subFolderName.length() - srcName.length());
						}
						// The set holds one name, so the loop runs once, for the module of the
						// selected folder.
						HashSet<String> bizSubFolder = new HashSet<String>();
						bizSubFolder.add(subFolderName);
						for (String subfolder : bizSubFolder) {
							String libsName = bizPath + subfolder + "/lib";
							File libs = new File(libsName);
							// listFiles gives null when the lib directory is missing, and jar
							// scanning is then skipped.
							File[] libFiles = libs.listFiles();
							if (libFiles != null) {
								for (int j = 0; j < libFiles.length; j++) {
									// Jar names match case-insensitively; jars already on the
									// classpath come back null from createClasspathElement and are
									// skipped.
									String libName = libFiles[j].getName().toLowerCase();
									if (libFiles[j].isFile() && libName.endsWith(".jar")) {
										CPListElement lib = createClasspathElement(project, libFiles[j].getAbsolutePath(), false);
										if (lib != null) {
											changedElements.add(lib);
										}
									}
								}
							}
							// The module's classes folder is added as a library only when a src
							// folder exists beside it and classes exists itself; dsrc and dclasses
							// below follow the same rule.
							File classFile = new File(bizPath + subfolder + "/src");
							if (classFile.exists()) {
								CPListElement lib = createClasspathElement(project,
										bizPath + subfolder + "/classes", false);
								if (lib != null) {
									changedElements.add(lib);
								}
							}
							File dclassFile = new File(bizPath + subfolder + "/dsrc");
							if (dclassFile.exists()) {
								CPListElement lib = createClasspathElement(project,
										bizPath + subfolder + "/dclasses", false);
								if (lib != null) {
									changedElements.add(lib);
								}
							}
						}
					}
				} else {
					// Projects and packages go through the Java element variant, which is not
					// given newEntries.
					CPListElement entry= ClasspathModifier.addToClasspath((IJavaElement) element, project, new SubProgressMonitor(monitor, 1));
					changedElements.add(entry);
				}
			}
			HashSet modifiedElements= new HashSet();
			// Checks the changed entries against the existing ones for nesting conflicts before
			// they are merged.
			BuildPathBasePage.fixNestingConflicts((CPListElement[])changedElements.toArray(new CPListElement[changedElements.size()]), (CPListElement[])newEntries.toArray(new CPListElement[newEntries.size()]), modifiedElements);

			ClasspathModifier.setNewEntry(newEntries, changedElements, project, new SubProgressMonitor(monitor, 1));
			// The Java project is unchanged until this commit; the delta then carries the full new
			// entry list.
			ClasspathModifier.commitClassPath(newEntries, project, new SubProgressMonitor(monitor, 1));
			delta.setNewEntries((CPListElement[])newEntries.toArray(new CPListElement[newEntries.size()]));

			informListeners(delta);
			List resultRoots= new ArrayList();
			for (int i= 0; i < changedElements.size(); i++) {
				IClasspathEntry entry= ((CPListElement)changedElements.get(i)).getClasspathEntry();

				Object root2;
				if (entry.getPath().equals(project.getPath())) {
					root2= project;
				} else {
					root2= project.findPackageFragmentRoot(entry.getPath());
				}
				if (root2 != null) {
					resultRoots.add(root2);
				}
			}
			return resultRoots;
		} finally {
			monitor.done();
		}
	}

	/**
	 * Enables the action only if every selected element can become a new source folder: a project
	 * that is not yet a source folder itself, a package that is neither the default package nor
	 * inside an external folder or archive, or a folder of an existing Java project that is not
	 * yet a source entry. An empty selection, any other type, or a CoreException disables it.
	 */
	protected boolean canHandle(IStructuredSelection selection) {
		if (selection.size() == 0)
			return false;

		try {
			for (Iterator iter= selection.iterator(); iter.hasNext();) {
				Object selectedElement= iter.next();

				if (selectedElement instanceof IJavaProject) {
					if (ClasspathModifier.isSourceFolder((IJavaProject) selectedElement))
						return false;
				} else if (selectedElement instanceof IPackageFragment) {
					IPackageFragment fragment= (IPackageFragment) selectedElement;
					if (ClasspathModifier.isDefaultFragment(fragment))
						return false;

					if (ClasspathModifier.isInExternalOrArchive(fragment))
						return false;

				} else if (selectedElement instanceof IFolder) {
					IJavaProject project= JavaCore.create(((IFolder)selectedElement).getProject());
					if (project == null || !project.exists())
						return false;

					if (ClasspathModifier.getClasspathEntryFor(((Folder)selectedElement).getFullPath(), project, IClasspathEntry.CPE_SOURCE) != null)
						return false;
				} else
					return false;
			}
		} catch (CoreException e) {
			return false;
		}
		return true;
	}
}
