/*
 * Opens in an external program the folder holding the first selected element: for a file its
 * parent, for a folder or project the resource itself, resolving JDT Openable elements to their
 * resource first.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.core.Openable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * 在系统资源管理器中打开所选资源所在的目录
 */
public class EasyExploreAction extends Action {

	private ResourceExplorerPart explorerPart;

	private IStructuredSelection selection;

	public EasyExploreAction(ResourceExplorerPart part) {
		super("切换到资源管理器");
		this.explorerPart = part;
		setImageDescriptor(ImageManager.getImageDescriptor("folder.gif"));
	}

	@Override
	public void run() {
		selection = (IStructuredSelection) explorerPart.getTreeViewer().getSelection();
		Object selectionItem=selection.getFirstElement();
		try {
			String path="";
			if(selectionItem instanceof IResource){
				IResource resouce=(IResource)selectionItem;
				if(resouce instanceof IFile){
					resouce=((IFile)resouce).getParent();//file's parent is folder
				}
				path=resouce.getLocation().toFile().getAbsolutePath();
			}else if(selectionItem instanceof Openable){
				IResource resouce=((Openable)selectionItem).getResource();
				if(resouce instanceof IFile){
					resouce=((IFile)resouce).getParent();//file's parent is folder
				}
				path=resouce.getLocation().toString();
			}
			String[] cmd = new String[2];
			// Windows runs "explorer"; every other system runs "netscape", with the path as the
			// only argument.
			if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
				cmd[0] = "explorer";
			} else {
				cmd[0] = "netscape";
			}
			// Forward slashes become backslashes; the Openable branch's getLocation().toString()
			// yields forward slashes, so both branches end in one form. An element of neither kind
			// leaves the path empty.
			cmd[1] = path.replace("/", "\\");
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
