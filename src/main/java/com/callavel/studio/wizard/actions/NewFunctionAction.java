/*
 * Lets the user create an Fn file from the resource explorer. Each run seeds a fresh
 * NewFunctionFileWizard with the tree's current selection and a settings section named after this
 * action, then shows it in a modal dialog titled for Fn files.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.NewFunctionFileWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

public class NewFunctionAction extends Action {
    private ResourceExplorerPart resourceExplorer;
    private IStructuredSelection selection;

    public NewFunctionAction(ResourceExplorerPart resourceExplorer) {
        super("Fn文件");
        this.setToolTipText("Fn文件");
        this.resourceExplorer = resourceExplorer;
        ImageDescriptor image = ImageManager.getImageDescriptor("icons/new_F.gif");
        setImageDescriptor(image);
        // Registers the IDE's create-file help context, so help requested on the action resolves
        // there.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.ui.ide.create_file_action_context");
    }

    public void run() {
        selection = (IStructuredSelection) resourceExplorer.getTreeViewer().getSelection();
        NewFunctionFileWizard wizard = new NewFunctionFileWizard();
        wizard.init(PlatformUI.getWorkbench(), selection);
        // Makes the wizard dialog reserve a progress-monitor area, which the wizard can use while
        // it finishes.
        wizard.setNeedsProgressMonitor(true);
        IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
        IDialogSettings section = workbenchSettings.getSection("NewFunctionAction");
		if (section == null)
			section = workbenchSettings.addNewSection("NewFunctionAction");
        wizard.setDialogSettings(section);
        WizardDialog dialog = new WizardDialog(null, wizard);
        dialog.create();
        // The dialog title is overridden after create, since the shell does not exist earlier.
        dialog.getShell().setText("新建Fn文件");
        PlatformUI.getWorkbench().getHelpSystem().setHelp(dialog.getShell(), "org.eclipse.ui.ide.new_file_wizard_context");
        dialog.open();
    }

}
