/*
 * Lets the user create a folder from the resource explorer through the standard workbench folder
 * wizard. run takes the explorer tree's current selection, hands it to a new
 * BasicNewFolderResourceWizard and opens that wizard in a modal dialog. Nothing is kept between
 * runs except the dialog-settings section.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.wizards.newresource.BasicNewFolderResourceWizard;

public class NewDirAction extends Action implements ISelectionChangedListener {
    private ResourceExplorerPart resourceExplorer;
    private IStructuredSelection selection;

    public NewDirAction(ResourceExplorerPart resourceExplorer) {
        super("文件夹");
        this.setToolTipText("文件夹");
        this.resourceExplorer = resourceExplorer;
        ImageDescriptor image = ImageManager.getImageDescriptor("newfolder_wiz.gif");
        setImageDescriptor(image);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.ui.ide.create_folder_action_context");
    }

    /**
     * This method is empty, so selection events change nothing here; run reads the selection
     * itself from the tree viewer.
     */
    public void selectionChanged(SelectionChangedEvent event) {
    }

    public void run() {
        selection = (IStructuredSelection) resourceExplorer.getTreeViewer().getSelection();
        BasicNewFolderResourceWizard wizard = new BasicNewFolderResourceWizard();
        wizard.init(PlatformUI.getWorkbench(), selection);
        wizard.setNeedsProgressMonitor(true);
        IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
		// getSection returns null the first time; the section is then created, so the wizard
		// always receives a non-null store kept under this action's own key.
		IDialogSettings section = workbenchSettings.getSection("NewDirAction");
		if (section == null)
			section = workbenchSettings.addNewSection("NewDirAction");
        wizard.setDialogSettings(section);
        WizardDialog dialog = new WizardDialog(null, wizard);
        dialog.create();
        dialog.getShell().setText("新建文件夹");
        PlatformUI.getWorkbench().getHelpSystem().setHelp(dialog.getShell(), "org.eclipse.ui.ide.new_folder_wizard_context");
        // Blocks until the dialog closes; the return code is not checked.
        dialog.open();
    }

}
