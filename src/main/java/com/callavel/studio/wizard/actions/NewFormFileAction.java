/*
 * Lets the user create a FORM file. run passes the resource explorer's current tree selection to a
 * new NewFormFileWizard, attaches a per-action settings section and opens the wizard in a modal
 * dialog.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.NewFormFileWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

public class NewFormFileAction extends Action {
    private ResourceExplorerPart resourceExplorer;
    private IStructuredSelection selection;

    public NewFormFileAction(ResourceExplorerPart resourceExplorer) {
        super("新建FORM文件");
        this.setToolTipText("新建FORM文件");
        this.resourceExplorer = resourceExplorer;
        // Uses the workbench's shared generic file icon rather than an icon from ImageManager.
        ImageDescriptor image = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJ_FILE");
        setImageDescriptor(image);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.ui.ide.create_file_action_context");
    }

    public void run() {
        selection = (IStructuredSelection) resourceExplorer.getTreeViewer().getSelection();
        NewFormFileWizard wizard = new NewFormFileWizard();
        wizard.init(PlatformUI.getWorkbench(), selection);
        wizard.setNeedsProgressMonitor(true);
        IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
        IDialogSettings section = workbenchSettings.getSection("NewFormFileAction");
		if (section == null)
			section = workbenchSettings.addNewSection("NewFormFileAction");
        wizard.setDialogSettings(section);
        // A null parent shell means the dialog is not owned by the explorer view's window.
        WizardDialog dialog = new WizardDialog(null, wizard);
        dialog.create();
        // No shell title is set here, so the dialog shows whatever title the wizard itself
        // supplies. Help is attached to the shell only after create has built it.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(dialog.getShell(), "org.eclipse.ui.ide.new_file_wizard_context");
        dialog.open();
    }

}
