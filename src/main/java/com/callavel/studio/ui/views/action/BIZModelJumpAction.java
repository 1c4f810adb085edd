/*
 * Toggles the resource explorer between matching module folders in two workspace projects named by
 * StudioPlugin2.UI and StudioPlugin2.BIZ. When run, the action takes the first selected tree
 * element and builds the workspace path of its folder with the leading project segment swapped for
 * the other project. It passes that path to revealModule, which either selects and reveals the
 * counterpart folder in the explorer or shows an information dialog. Nothing is carried between
 * runs except the last selection read.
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
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;

public class BIZModelJumpAction extends Action implements ISelectionChangedListener{
	private IStructuredSelection selection;
	private ResourceExplorerPart explorer;

	public BIZModelJumpAction(ResourceExplorerPart explorer) {
		super("切换到BIZ");
		this.explorer = explorer;
		// Ctrl+J triggers run, together with the command definition id set next.
		setAccelerator(SWT.CTRL | 'J');
		setActionDefinitionId("com.callavel.studio.action.UiBizModuleJumpAction");
	}

	/**
	 * Selection is not tracked here; run reads the tree viewer's selection itself each time.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
	}

	public void run() {
		selection = ((IStructuredSelection) this.explorer.getTreeViewer().getSelection());
		Object obj = selection.getFirstElement();
		if(obj instanceof IFolder){
			IFolder f=(IFolder)obj;
			// Backslashes become forward slashes so the contains checks and the lastIndexOf split
			// work on one separator.
			String name = f.getFullPath().toPortableString().replaceAll("\\\\", "/");
			// The UI test comes first, so a path containing both segments maps to BIZ.
			if (name.contains("/"+StudioPlugin2.UI+"/")) {
				String proejctName = "/"+StudioPlugin2.BIZ;
				// Drops a prefix as long as "/"+UI from the start: a folder at
				// "/"+UI+"/order/list" yields "/order/list", which is then revealed under "/"+BIZ.
				String folderPath = name.substring(("/"+StudioPlugin2.UI).length());
				try {
					revealModule(proejctName, folderPath);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}else if(name.contains("/"+StudioPlugin2.BIZ+"/")){
				String proejctName = "/"+StudioPlugin2.UI;
				String folderPath = name.substring(("/"+StudioPlugin2.BIZ).length());
				try {
					revealModule(proejctName, folderPath);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}else if (obj instanceof IFile){
			// For a file, jump to the module folder that contains it
			IFile f=(IFile)obj;
			String name = f.getFullPath().toPortableString().replaceAll("\\\\", "/");
			if (name.contains("/"+StudioPlugin2.UI+"/")) {
				String proejctName = "/"+StudioPlugin2.BIZ;
				// For a file the end index also cuts off the file name, so
				// "/"+UI+"/order/list.xml" yields "/order".
				String folderPath = name.substring(("/"+StudioPlugin2.UI).length(),name.lastIndexOf("/"));
				try {
					revealModule(proejctName, folderPath);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}else if(name.contains("/"+StudioPlugin2.BIZ+"/")){
				String proejctName = "/"+StudioPlugin2.UI;
				String folderPath = name.substring(("/"+StudioPlugin2.BIZ).length(),name.lastIndexOf("/"));
				try {
					revealModule(proejctName, folderPath);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		
		
	}
	  /**
	   * Returns true only when the counterpart folder exists and was revealed; run ignores the
	   * result.
	   */
	  private boolean revealModule(String moduleProjectName,String moduleProjectPath) throws CoreException {
		IWorkspaceRoot root = ((Workspace) ResourcesPlugin.getWorkspace())
				.getRoot();
		if (root.getProject(moduleProjectName) == null) {
			MessageDialog.openInformation(null, "提示", "工作空间中找不到工程"
					+ moduleProjectName);
			return false;
		}
		String path = moduleProjectName + moduleProjectPath;
		// findMember gives null for a missing path, which falls through to the final else dialog.
		IResource resource = root.findMember(new Path(path));
		// The leading slash is removed only so the dialogs show the bare project name.
		if(moduleProjectName.startsWith("/")){
			moduleProjectName=moduleProjectName.replaceFirst("/", "");
		}
		if (resource instanceof IFolder) {
			IFolder moduleFolder = (IFolder) resource;
			if (moduleFolder.exists()) {
				explorer.selectAndReveal(moduleFolder);
				return true;
			} else {
				MessageDialog.openInformation(null, "提示", moduleProjectName + " 下找不到对应的模块"
						+ moduleProjectPath);
				return false;
			}

		} else {
			MessageDialog.openInformation(null, "提示", moduleProjectName + " 下找不到对应的模块"
					+ moduleProjectPath);
			return false;
		}
	}
}
