/*
 * Lets the user create a ModelConfig file from the resource explorer. Each time it runs, run
 * builds a new NewModelConfigFileWizard initialised with the workbench and the tree's current
 * selection. It reuses or creates the settings section keyed "NewModelConfigAction", then creates
 * and opens a modal wizard dialog.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.NewModelConfigFileWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

public class NewModelConfigAction  extends Action {
    private ResourceExplorerPart resourceExplorer;
    private IStructuredSelection selection;

    public NewModelConfigAction(ResourceExplorerPart resourceExplorer) {
        super("ModelConfig文件");
        this.setToolTipText("ModelConfig文件");
        this.resourceExplorer = resourceExplorer;
        // The icon is looked up through ImageManager by relative path; the action text and tooltip
        // share the same label.
        ImageDescriptor image = ImageManager.getImageDescriptor("icons/M.gif");
        setImageDescriptor(image);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.ui.ide.create_file_action_context");
    }

    public void run() {
        // The selection is taken when the action fires, and an empty selection is passed to init
        // unchanged.
        selection = (IStructuredSelection) resourceExplorer.getTreeViewer().getSelection();
        NewModelConfigFileWizard wizard = new NewModelConfigFileWizard();
        wizard.init(PlatformUI.getWorkbench(), selection);
        wizard.setNeedsProgressMonitor(true);
        IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
        IDialogSettings section = workbenchSettings.getSection("NewModelConfigAction");
		if (section == null)
			section = workbenchSettings.addNewSection("NewModelConfigAction");
        wizard.setDialogSettings(section);
        WizardDialog dialog = new WizardDialog(null, wizard);
        // Builds the shell and pages; the title and help context below need the shell, so they
        // must follow this call.
        dialog.create();
        dialog.getShell().setText("新建ModelConfig文件");
        PlatformUI.getWorkbench().getHelpSystem().setHelp(dialog.getShell(), "org.eclipse.ui.ide.new_file_wizard_context");
        dialog.open();
    }


}
