/*
 * Action bound to Ctrl+K that moves the resource explorer's selection between matching locations
 * in the UI and BIZ projects. run reads the explorer tree's current selection and swaps the
 * leading project segment of the selected folder's workspace path, or of a file's parent folder.
 * jumpToModule then looks up that folder in the other project and selects it, or shows an
 * information dialog when it is missing.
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

/**
 * biz、ui工程之间的跳转
 */
public class BIZMobileJumpAction extends Action implements ISelectionChangedListener {
	
	private ResourceExplorerPart resourceExplorer;
	private IStructuredSelection selection;

	public BIZMobileJumpAction(ResourceExplorerPart resourceExplorer) {
		super("切换到BIZ");		
		this.resourceExplorer = resourceExplorer;
		// The definition id links the action to a command so its key binding can trigger it.
		setAccelerator(SWT.CTRL | 'K');
		setActionDefinitionId("com.callavel.studio.action.MobileUIModelJumpAction");
	}

	public void selectionChanged(SelectionChangedEvent event) {
		
	}
	
	public void run(){
		selection= (IStructuredSelection)resourceExplorer.getTreeViewer().getSelection();
		Object obj = selection.getFirstElement();
		if(obj instanceof IFolder){
			String wfsModule = ((IFolder) obj).getFullPath().toPortableString().replaceAll("\\\\", "/");
			
			// The UI test runs first; stripping assumes the path starts with the matched project
			// segment. Example: /UI/order becomes /order and is looked up as /BIZ/order.
			if(wfsModule.contains("/" + StudioPlugin2.UI + "/")){
				String project = "/" + StudioPlugin2.BIZ;
				wfsModule = wfsModule.substring(("/" + StudioPlugin2.UI).length());
				try {
					this.jumpToModule(project, wfsModule);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}else if(wfsModule.contains("/" + StudioPlugin2.BIZ + "/")){
				String project = "/" + StudioPlugin2.UI;
				wfsModule = wfsModule.substring(("/" + StudioPlugin2.BIZ).length());
				try {
					this.jumpToModule(project, wfsModule);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}else if(obj instanceof IFile){
			String wfsModule = ((IFile) obj).getFullPath().toPortableString().replaceAll("\\\\", "/");
			
			if(wfsModule.contains("/" + StudioPlugin2.UI + "/")){
				String project = "/" + StudioPlugin2.BIZ;
				wfsModule = wfsModule.substring(("/" + StudioPlugin2.UI).length());
				// Files map to their parent folder: /UI/order/page.x becomes /order.
				wfsModule = wfsModule.substring(0, wfsModule.lastIndexOf("/"));
				try {
					this.jumpToModule(project, wfsModule);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}else if(wfsModule.contains("/" + StudioPlugin2.BIZ + "/")){
				String project = "/" + StudioPlugin2.UI;
				wfsModule = wfsModule.substring(("/" + StudioPlugin2.BIZ).length());
				wfsModule = wfsModule.substring(0, wfsModule.lastIndexOf("/"));
				try {
					this.jumpToModule(project, wfsModule);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Joins the slash-prefixed project name with the module path to form the workspace path. The
	 * slash is removed only for the message text. Returns true once the folder is selected and
	 * revealed.
	 */
	private boolean jumpToModule(String project, String fileName) throws CoreException{
		
		IWorkspaceRoot root =  ((Workspace) ResourcesPlugin.getWorkspace()).getRoot();
		
		if(root.getProject(project) == null){
			MessageDialog.openInformation(null, "提示", "工作空间中找不到工程" + project);
			return false;
		}
		
		String filePath = project + fileName;
		IResource file = root.findMember(new Path(filePath));
		if(project.startsWith("/")){
			project = project.replaceFirst("/", "");
		}
		// A missing member, a non-folder or a folder that does not exist each give the same
		// information dialog and false.
		if(file instanceof IFolder){
			IFolder f = (IFolder)file;
			if(f.exists()){
				resourceExplorer.selectAndReveal(f);
			}else{
				MessageDialog.openInformation(null, "提示", project + " 下找不到对应的模块" + fileName);
				return false;
			}
		}else{
			MessageDialog.openInformation(null, "提示", project + " 下找不到对应的模块" + fileName);
			return false;
		}
		return true;
	}
	
}
