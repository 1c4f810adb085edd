/*
 * Lets the user create a file of any name through the standard workbench new-file wizard. run
 * passes the resource explorer's current tree selection to a fresh BasicNewFileResourceWizard and
 * attaches a settings section keyed "NewOneFileAction". It then opens the wizard in a modal dialog
 * titled for a custom file.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.wizards.newresource.BasicNewFileResourceWizard;

public class NewOneFileAction extends Action {
    private ResourceExplorerPart resourceExplorer;
    private IStructuredSelection selection;

    public NewOneFileAction(ResourceExplorerPart resourceExplorer) {
        super("自定义文件");
        this.setToolTipText("自定义文件");
        this.resourceExplorer = resourceExplorer;
        ImageDescriptor image = ImageManager.getImageDescriptor("newfile_wiz.gif");
        setImageDescriptor(image);
        // The help context is the IDE's create-file context, the same one the other new-file
        // actions register.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.ui.ide.create_file_action_context");
    }

    public void run() {
        selection = (IStructuredSelection) resourceExplorer.getTreeViewer().getSelection();
        BasicNewFileResourceWizard wizard = new BasicNewFileResourceWizard();
        // init receives the whole structured selection; with nothing selected, the tree viewer
        // still supplies an empty selection rather than null.
        wizard.init(PlatformUI.getWorkbench(), selection);
        wizard.setNeedsProgressMonitor(true);
        IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
        IDialogSettings section = workbenchSettings.getSection("NewOneFileAction");
		if (section == null)
			section = workbenchSettings.addNewSection("NewOneFileAction");
        wizard.setDialogSettings(section);
        WizardDialog dialog = new WizardDialog(null, wizard);
        dialog.create();
        dialog.getShell().setText("新建自定义文件");
        PlatformUI.getWorkbench().getHelpSystem().setHelp(dialog.getShell(), "org.eclipse.ui.ide.new_file_wizard_context");
        // Blocks until the user finishes or cancels; the result is ignored, and the dialog is
        // rebuilt on the next run.
        dialog.open();
    }

}
