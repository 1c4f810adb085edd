/*
 * Opens the W-file wizard for the resource selected in the explorer tree, passing it the selected
 * resource's absolute filesystem path instead of the selection itself. run takes the first
 * selected element, converts its workspace location to a File, and hands that path, the plugin
 * shell and a title to a static dialog opener. No dialog settings are attached in this action.
 */
package com.callavel.studio.wizard.actions;

import java.io.File;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.NewWFileWizardDialog;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

/**
 * 新建W元数据
 */
public class NewWindowFileAction extends Action {
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;

	public NewWindowFileAction(ResourceExplorerPart explorerPart) {
		super("W文件");
		setToolTipText("W文件");
		this.explorerPart = explorerPart;
		setImageDescriptor(ImageManager.getImageDescriptor("icons/new_U.gif"));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this,
				"org.eclipse.ui.ide.create_file_action_context");
	}

	public void run() {
		selection = (IStructuredSelection) explorerPart.getTreeViewer().getSelection();
		// Only the first selected element is used, and it must be an IResource with a local
		// location for the path conversion to work.
		IResource resource = (IResource) selection.getFirstElement();
		File f = resource.getLocation().toFile();
		String projectPath = f.getAbsolutePath();	
		NewWFileWizardDialog.openDialog(StudioPlugin2.getShell(), projectPath, "新建W向导");
	}
}
