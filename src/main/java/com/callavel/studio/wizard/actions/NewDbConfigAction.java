/*
 * Lets the user create a DbConfig file from the resource explorer. On each invocation, run builds
 * a fresh NewDbConfigFileWizard, seeds it with the explorer tree's current selection and shows it
 * in a modal wizard dialog. The constructor only sets the label, tooltip, icon and help context.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.NewDbConfigFileWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

public class NewDbConfigAction extends Action {
    private ResourceExplorerPart resourceExplorer;
    private IStructuredSelection selection;

    public NewDbConfigAction(ResourceExplorerPart resourceExplorer) {
        super("DbConfig文件");
        this.setToolTipText("DbConfig文件");
        this.resourceExplorer = resourceExplorer;
        ImageDescriptor image = ImageManager.getImageDescriptor("icons/D.gif");
        setImageDescriptor(image);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.ui.ide.create_file_action_context");
    }

    public void run() {
        // The selection is read at run time rather than cached, so the wizard starts from whatever
        // is selected when the action fires. The cast assumes the tree viewer yields a structured
        // selection.
        selection = (IStructuredSelection) resourceExplorer.getTreeViewer().getSelection();
        NewDbConfigFileWizard wizard = new NewDbConfigFileWizard();
        wizard.init(PlatformUI.getWorkbench(), selection);
        wizard.setNeedsProgressMonitor(true);
        IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
        IDialogSettings section = workbenchSettings.getSection("NewDbConfigAction");
		if (section == null)
			section = workbenchSettings.addNewSection("NewDbConfigAction");
        wizard.setDialogSettings(section);
        WizardDialog dialog = new WizardDialog(null, wizard);
        // create must come before getShell, because the shell is only built here; calling getShell
        // first would return null.
        dialog.create();
        dialog.getShell().setText("新建DbConfig文件");
        PlatformUI.getWorkbench().getHelpSystem().setHelp(dialog.getShell(), "org.eclipse.ui.ide.new_file_wizard_context");
        dialog.open();
    }

}
