/*
 * Opens the ontology-model wizard, titled as a new Action file, on the explorer's current
 * selection, with dialog settings kept in a workbench section named "NewOntologyAction".
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.NewOntologyModelWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 * 新建Action
 */
public class NewActionAction extends Action {
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;

	public NewActionAction(ResourceExplorerPart explorerPart) {
		super("新建Action");
		setToolTipText("新建Action");
		this.explorerPart = explorerPart;
		// Uses the workbench's shared file icon and the IDE's create-file help context.
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJ_FILE"));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.ui.ide.create_file_action_context");
	}

	public void run() {
		selection = (IStructuredSelection) this.explorerPart.getTreeViewer().getSelection();

		NewOntologyModelWizard wizard = new NewOntologyModelWizard();
		wizard.init(PlatformUI.getWorkbench(), selection);
		wizard.setNeedsProgressMonitor(true);
		IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
		// The section is looked up first and created only when absent, so values the wizard stores
		// persist across openings.
		IDialogSettings wizardSettings = workbenchSettings.getSection("NewOntologyAction");
		if (wizardSettings == null) {
			wizardSettings = workbenchSettings.addNewSection("NewOntologyAction");
		}
		wizard.setDialogSettings(wizardSettings);
		// A null parent shell makes the wizard dialog a top-level window.
		WizardDialog dialog = new WizardDialog(null, wizard);
		dialog.create();
		dialog.getShell().setText("新建Action文件");
		PlatformUI.getWorkbench().getHelpSystem()
		.setHelp(dialog.getShell(), "org.eclipse.ui.ide.new_file_wizard_context");
		dialog.open();
	}
}
