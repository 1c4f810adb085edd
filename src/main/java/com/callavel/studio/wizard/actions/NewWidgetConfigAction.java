/*
 * Opens the new widget-config-file wizard for the resource explorer's current selection. Each run
 * creates the wizard and initialises it with the workbench and selection. It then attaches a
 * persistent settings section keyed by this action's class name. Finally it shows the wizard in a
 * dialog whose title and help context are set after creation.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.NewWidgetConfigFileWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

public class NewWidgetConfigAction extends Action {
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;

	public NewWidgetConfigAction(ResourceExplorerPart explorerPart) {
		super("组件文件");
		setToolTipText("组件文件");
		this.explorerPart = explorerPart;
		setImageDescriptor(ImageManager.getImageDescriptor("icons/new_D.gif"));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this,
				"org.eclipse.ui.ide.create_file_action_context");
	}
	public void run() {
		selection = (IStructuredSelection) explorerPart.getTreeViewer().getSelection();		
		NewWidgetConfigFileWizard wizard = new NewWidgetConfigFileWizard();
		wizard.init(PlatformUI.getWorkbench(), selection);
		wizard.setNeedsProgressMonitor(true);
		IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
		// The key matches the action's simple class name, giving each wizard action its own
		// section.
		IDialogSettings section = workbenchSettings.getSection("NewWidgetConfigAction");
		if (section == null)
			section = workbenchSettings.addNewSection("NewWidgetConfigAction");
		wizard.setDialogSettings(section);
		WizardDialog dialog = new WizardDialog(null, wizard);
		dialog.create();
		dialog.getShell().setText("新建组件文件");
		PlatformUI.getWorkbench().getHelpSystem().setHelp(dialog.getShell(), "org.eclipse.ui.ide.new_file_wizard_context");
		// open blocks until the wizard finishes or is cancelled, because wizard dialogs are modal
		// by default.
		dialog.open();
	}
}
