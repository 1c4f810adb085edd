/*
 * Opens a general "more" creation wizard from the resource explorer. run seeds a new
 * NewMoreBizFileWizard with the explorer tree's current selection, gives it a settings section
 * keyed by this action and opens it in a modal dialog titled with the plain "new" label.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.NewMoreBizFileWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

public class NewMoreBizFileAction extends Action {
    private ResourceExplorerPart resourceExplorer;
    private IStructuredSelection selection;

    public NewMoreBizFileAction(ResourceExplorerPart resourceExplorer) {
        super("更多...");
        this.setToolTipText("更多...");
        this.resourceExplorer = resourceExplorer;
        ImageDescriptor image = ImageManager.getImageDescriptor("newMore_wiz.gif");
        setImageDescriptor(image);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.ui.ide.create_file_action_context");
    }

    public void run() {
        selection = (IStructuredSelection) resourceExplorer.getTreeViewer().getSelection();
        // A new wizard is built per run, so no page state carries over except what goes through
        // the dialog settings.
        NewMoreBizFileWizard wizard = new NewMoreBizFileWizard();
        wizard.init(PlatformUI.getWorkbench(), selection);
        wizard.setNeedsProgressMonitor(true);
        IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
        // The section key is this action's name, which keeps this wizard's stored settings apart
        // from those of the other creation actions.
        IDialogSettings section = workbenchSettings.getSection("NewMoreBizFileAction");
		if (section == null)
			section = workbenchSettings.addNewSection("NewMoreBizFileAction");
        wizard.setDialogSettings(section);
        WizardDialog dialog = new WizardDialog(null, wizard);
        dialog.create();
        // The title is set after create, because the shell does not exist before it.
        dialog.getShell().setText("新建");
        PlatformUI.getWorkbench().getHelpSystem().setHelp(dialog.getShell(), "org.eclipse.ui.ide.new_file_wizard_context");
        dialog.open();
    }

}
