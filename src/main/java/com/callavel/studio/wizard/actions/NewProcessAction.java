/*
 * Opens the Process wizard from the resource explorer, handing it the tree's current selection and
 * the workbench. The constructor sets up text, icon and help. run builds a new wizard each time
 * and gives it a progress monitor and a settings section stored under the key "NewProcessAction".
 * It then creates the dialog, retitles its shell and attaches the new-file help context before
 * opening it.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.ProcessWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 * 新建Process元数据
 */
public class NewProcessAction extends Action {
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;

	public NewProcessAction(ResourceExplorerPart explorerPart) {
		super("Process文件");
		setToolTipText("Process文件");
		this.explorerPart = explorerPart;
		setImageDescriptor(ImageManager.getImageDescriptor("icons/new_P.gif"));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this,
				"org.eclipse.ui.ide.create_file_action_context");
	}

	public void run() {
		selection = (IStructuredSelection) explorerPart.getTreeViewer().getSelection();
		// A fresh wizard is built per run, so no page state carries over except through the dialog
		// settings.
		ProcessWizard wizard = new ProcessWizard();
		wizard.init(PlatformUI.getWorkbench(), selection);
		wizard.setNeedsProgressMonitor(true);

		// the wizard will remember its settings in its own section
			// of the plugin's dialog settings
			IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
			IDialogSettings section = workbenchSettings.getSection("NewProcessAction");

			if (section == null) {
				section = workbenchSettings.addNewSection("NewProcessAction");
			}
			wizard.setDialogSettings(section);

		// getShell returns a shell only after create, so the title and help are set between create
		// and open.
		WizardDialog dialog = new WizardDialog(null, wizard);
		dialog.create();
		dialog.getShell().setText("新建Process文件");
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(dialog.getShell(),
						"org.eclipse.ui.ide.new_file_wizard_context");
		dialog.open();
	}
}
