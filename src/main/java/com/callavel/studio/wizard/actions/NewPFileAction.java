/*
 * Opens the new-P-file wizard for the current resource explorer selection. The action is
 * configured once in the constructor. Each run takes a fresh selection from the explorer tree and
 * passes it and the workbench to the wizard. It also gives the wizard a section of the IDE
 * plugin's dialog settings, so the wizard's stored values survive between runs, and then shows the
 * wizard in a dialog.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.NewPFileWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 * 新建P元数据
 */
public class NewPFileAction extends Action {
	private ResourceExplorerPart explorerPart;
	/**
	 * Overwritten on every run, so it only reflects the selection used by the last run.
	 */
	private IStructuredSelection selection;

	public NewPFileAction(ResourceExplorerPart explorerPart) {
		super("P文件");
		setToolTipText("P文件");
		this.explorerPart = explorerPart;
		setImageDescriptor(ImageManager.getImageDescriptor("icons/UI.gif"));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this,
				"org.eclipse.ui.ide.create_file_action_context");
	}

	public void run() {
		selection = (IStructuredSelection) explorerPart.getTreeViewer().getSelection();
		NewPFileWizard wizard = new NewPFileWizard();
		wizard.init(PlatformUI.getWorkbench(), selection);
		wizard.setNeedsProgressMonitor(true);
		
		// the wizard will remember its settings in its own section
		// of the plugin's dialog settings
		IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
		// The section is missing on first use, when addNewSection creates it; later runs find the
		// stored one.
		IDialogSettings section = workbenchSettings.getSection("NewPFileAction");
		if (section == null) {
			section = workbenchSettings.addNewSection("NewPFileAction");
		}
		wizard.setDialogSettings(section);

		WizardDialog dialog = new WizardDialog(null, wizard);
		dialog.create();
		dialog.getShell().setText("新建P文件");
		PlatformUI.getWorkbench().getHelpSystem().setHelp(dialog.getShell(), "org.eclipse.ui.ide.new_file_wizard_context");
		dialog.open();
	}
}
