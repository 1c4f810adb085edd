/*
 * Opens the file or folder selected in the resource explorer in an emulator. It reads the
 * selection's file-system path and keeps the part starting at the UI directory segment. That part
 * goes into a URL on a local server, which EmulatorManager opens.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.emulator.EmulatorManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.util.StudioConfig;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;

public class RunInEmulatorAction extends Action{

	private ResourceExplorerPart resourceExplorerPart;
	/**
	 * Read again from the tree viewer on every run, so it always reflects the current selection.
	 */
	private IStructuredSelection selection;
	
	public RunInEmulatorAction(ResourceExplorerPart resourceExplorerPart) {
		super("模拟运行");
		this.resourceExplorerPart = resourceExplorerPart;
	}
	
	/**
	 * Returns silently when nothing usable is selected or the path has no UI directory segment.
	 */
	public void run(){
		String selected = getSelectedLocation();
		if(selected == null) return;
		String location = selected.replace("\\","/");
		int index = location.indexOf("/"+StudioConfig.getUIDirName()+"/");
		if(index < 0) return;
		String contextPath = location.substring(index);
		System.out.println(contextPath);
		EmulatorManager.open("http://localhost:4400/"+StudioConfig.getUIServerContextPath()+"/$v"+contextPath+"?enableripple=cordova-3.0.0");
	}
	
	/**
	 * Only the first selected element is considered, and files and folders yield the same portable
	 * path form; null is returned for anything else.
	 */
	private String getSelectedLocation(){
		selection = (IStructuredSelection)resourceExplorerPart.getTreeViewer().getSelection();
		Object firstElement = selection.getFirstElement();
		if(firstElement instanceof IFile){
			return ((IFile)firstElement).getLocation().toPortableString();
		}
		if(firstElement instanceof IFolder){
			return ((IFolder)firstElement).getLocation().toPortableString();
		}
		return null;
	}
	
}
