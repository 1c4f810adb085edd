/*
 * Opens the new-Ontology wizard from a JFace action, using whatever is selected in the resource
 * explorer's tree as the wizard's starting context. The constructor only sets the label, tooltip,
 * icon and help context; all the work happens in run, which reads the selection when the action
 * fires, initialises the wizard with it, attaches a dialog-settings section kept under a fixed
 * key, and then builds and opens the wizard dialog.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.NewOntologyModelWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 * 新建Ontology元数据
 */
public class NewOntologyAction extends Action {
	/**
	 * Supplies the tree viewer whose selection is read on each run.
	 */
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;

	public NewOntologyAction(ResourceExplorerPart explorerPart) {
		super("Ontology文件");
		setToolTipText("Ontology文件");
		this.explorerPart = explorerPart;
		setImageDescriptor(ImageManager.getImageDescriptor("icons/new_O.gif"));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this,
				"org.eclipse.ui.ide.create_file_action_context");
	}

	public void run() {
		selection = (IStructuredSelection) explorerPart.getTreeViewer().getSelection();
		NewOntologyModelWizard wizard = new NewOntologyModelWizard();
		wizard.init(PlatformUI.getWorkbench(), selection);
		// Set before dialog.create, since the dialog decides while building its contents whether
		// to add a progress area.
		wizard.setNeedsProgressMonitor(true);

		// the wizard will remember its settings in its own section
			// of the plugin's dialog settings
			IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
			IDialogSettings section = workbenchSettings.getSection("NewOntologyAction");

			if (section == null) {
				section = workbenchSettings.addNewSection("NewOntologyAction");
			}
			wizard.setDialogSettings(section);

		WizardDialog dialog = new WizardDialog(null, wizard);
		dialog.create();
		dialog.getShell().setText("新建Ontology文件");
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(dialog.getShell(),
						"org.eclipse.ui.ide.new_file_wizard_context");
		dialog.open();
	}
}
