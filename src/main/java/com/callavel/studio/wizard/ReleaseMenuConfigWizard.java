/*
 * Wizard with a single page that makes sure a function XML file exists under the chosen source
 * path, refreshes the workspace project holding it and opens it in an editor. setProjectName must
 * be called before addPages, which calls equals on the project name, and setModuleName before
 * finishing, because performFinish reads the module name when it refreshes.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * 新建应用菜单向导
 * 
 */
public class ReleaseMenuConfigWizard extends Wizard implements INewWizard {

	private ReleaseMenuConfigWizardPageOne pageOne;
	private String moduleName;
	private String projectName;

	public ReleaseMenuConfigWizardPageOne getPageOne() {
		return pageOne;
	}


	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}


	/**
	 * Create a new wizard.
	 */
	public ReleaseMenuConfigWizard() {
		super();
	}

	/**
	 * Create the function file if needed and open it in an editor.
	 */
	public boolean performFinish() {
		String fileName = pageOne.getSrcPath() + pageOne.getFileName();
		// Adds the suffix after a dot unless it is already there: "menu" becomes
		// "menu.function.xml".
		if(!fileName.endsWith("function.xml")){
			fileName += "." + "function.xml";
		}
		
		// isCreated becomes true if the parent directories or the file had to be created, and only
		// then is the workspace refreshed.
		boolean isCreated = false;
		File file = new File(fileName);
		File parent = file.getParentFile();
		if (!parent.exists()) {
			isCreated = true;
			parent.mkdirs();
		}
		file = new File(fileName);
		if (!file.exists()) {
			try {
				// 功能树的空根(菜单项在功能树编辑器中添加)
				FileHelper.saveFile(fileName, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root></root>", "utf-8");
				isCreated = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();

		if(isCreated){
			//刷新配置项目所在子项目资源
			int index = moduleName.indexOf("/", 1);
			String project = "";
			if(index == -1){
				project = moduleName;
			}else {
				project = moduleName.substring(0, index);
			}
			// Refreshes the project's config folder, or the project itself when that folder is not
			// found, so the new file exists as a workspace resource before it is looked up below.
			IResource resource = workspaceRoot.findMember("/"+projectName+project+"/config");
			if(resource == null){
				resource = workspaceRoot.findMember("/"+projectName+project);
			}
			try {
				resource.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		
		// The workspace path is the project name followed by the file path with the source path
		// removed.
		IFile manageFile = (IFile) workspaceRoot.findMember("/"+projectName
				+ fileName.replace(pageOne.getSrcPath(), ""));
		try {
			IDE.openEditor(page, manageFile, true);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
		// Returns true even when writing or opening failed, since those exceptions are only
		// printed.
		return true;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		pageOne = new ReleaseMenuConfigWizardPageOne();
		// Only for the UI project does the page get the UI path as its source path.
		if(projectName.equals(StudioConfig.getUIDirName())){
			pageOne.setSrcPath(StudioConfig.getUIPath());
		}
		addPage(pageOne);
	}

	/**
	 * @param projectName the projectName to set
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
