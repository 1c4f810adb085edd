/*
 * Opens the new-Procedure-file wizard, seeded with the selection from the resource explorer tree.
 * run is the single entry point: it builds the wizard, enables its progress monitor, binds it to a
 * dialog-settings section named after this action, and opens it in a wizard dialog titled for
 * Procedure files.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.NewProcedureFileWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

public class NewProcedureAction extends Action {
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;

	public NewProcedureAction(ResourceExplorerPart explorerPart) {
		super("Procedure文件");
		setToolTipText("Procedure文件");
		this.explorerPart = explorerPart;
		setImageDescriptor(ImageManager.getImageDescriptor("icons/new_plm_file.gif"));
		// Points help requests for this action at the IDE's generic create-file context rather
		// than a context of its own.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.ui.ide.create_file_action_context");

	}
	public void run() {
		// The cast assumes the tree viewer returns a structured selection, which tree viewers do.
		selection = (IStructuredSelection) explorerPart.getTreeViewer().getSelection();		
		NewProcedureFileWizard wizard = new NewProcedureFileWizard();
		wizard.init(PlatformUI.getWorkbench(), selection);
		wizard.setNeedsProgressMonitor(true);
		IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
		IDialogSettings section = workbenchSettings.getSection("NewProcedureAction");
		if (section == null)
			section = workbenchSettings.addNewSection("NewProcedureAction");
		wizard.setDialogSettings(section);
		WizardDialog dialog = new WizardDialog(null, wizard);
		dialog.create();
		dialog.getShell().setText("新建Procedure文件");
		PlatformUI.getWorkbench().getHelpSystem().setHelp(dialog.getShell(), "org.eclipse.ui.ide.new_file_wizard_context");
		dialog.open();
	}
}
