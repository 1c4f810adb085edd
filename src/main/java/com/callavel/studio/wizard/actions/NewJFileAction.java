/*
 * Lets the user create a J file. run reads the resource explorer's current tree selection and
 * initialises a new NewJFileWizard with it and the workbench. It then gives the wizard a
 * persistent settings section under this action's name and opens it in a modal dialog.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.NewJFileWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

public class NewJFileAction extends Action {
    private ResourceExplorerPart resourceExplorer;
    private IStructuredSelection selection;

    public NewJFileAction(ResourceExplorerPart resourceExplorer) {
        super("J文件");
        this.setToolTipText("J文件");
        this.resourceExplorer = resourceExplorer;
        ImageDescriptor image = ImageManager.getImageDescriptor("icons/new_jsDoc.gif");
        setImageDescriptor(image);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.ui.ide.create_file_action_context");
    }

    public void run() {
        // Assigned on every run; the field holds only the latest selection, and nothing else in
        // the class reads it.
        selection = (IStructuredSelection) resourceExplorer.getTreeViewer().getSelection();
        NewJFileWizard wizard = new NewJFileWizard();
        wizard.init(PlatformUI.getWorkbench(), selection);
        wizard.setNeedsProgressMonitor(true);
        IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
        IDialogSettings section = workbenchSettings.getSection("NewJFileAction");
		// Created once and reused afterwards, so any values the wizard stores in it survive
		// between runs.
		if (section == null)
			section = workbenchSettings.addNewSection("NewJFileAction");
        wizard.setDialogSettings(section);
        WizardDialog dialog = new WizardDialog(null, wizard);
        dialog.create();
        dialog.getShell().setText("新建J文件");
        // Help is attached to the shell, so help requested inside the dialog opens the new-file
        // wizard context.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(dialog.getShell(), "org.eclipse.ui.ide.new_file_wizard_context");
        dialog.open();
    }

}
