/*
 * Opens the Action file creation wizard in a modal dialog, passing the tree's current selection.
 * The wizard's dialog settings are kept in a section named NewActionFileAction, so values entered
 * in earlier runs can be reused.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.NewActionFileWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 * 新建Action文件(*.action.m)
 */
@SuppressWarnings("restriction")
public class NewActionFileAction extends Action {
	private ResourceExplorerPart explorerPart;
	/**
	 * Overwritten on every run; it holds the selection from the last launch.
	 */
	private IStructuredSelection selection;

	public NewActionFileAction(ResourceExplorerPart explorerPart) {
		super("Action文件");
		setToolTipText("Action文件");
		this.explorerPart = explorerPart;
		setImageDescriptor(ImageManager.getImageDescriptor("icons/new_plm_file.gif"));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.ui.ide.create_file_action_context");
	}

	public void run() {
		selection = (IStructuredSelection) explorerPart.getTreeViewer().getSelection();
		NewActionFileWizard wizard = new NewActionFileWizard();
		wizard.init(PlatformUI.getWorkbench(), selection);
		wizard.setNeedsProgressMonitor(true);

		IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
		IDialogSettings section = workbenchSettings.getSection("NewActionFileAction");
		// The section is created on the first run and reused afterwards.
		if (section == null) {
			section = workbenchSettings.addNewSection("NewActionFileAction");
		}
		wizard.setDialogSettings(section);

		// A null parent shell leaves the dialog without an owner window.
		WizardDialog dialog = new WizardDialog(null, wizard);
		// The shell exists only after create, so its title and help are set afterwards.
		dialog.create();
		dialog.getShell().setText("新建Action文件");
		PlatformUI.getWorkbench().getHelpSystem().setHelp(dialog.getShell(), "org.eclipse.ui.ide.new_file_wizard_context");
		dialog.open();
	}
}
