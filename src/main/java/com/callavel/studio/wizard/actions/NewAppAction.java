/*
 * Opens the application wizard on the explorer's current selection in a top-level dialog titled
 * for a new application, keeping its settings in the "NewAppAction" section of the IDE dialog
 * settings.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.ApplicationWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 * 新建应用
 */
public class NewAppAction extends Action {
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;

	public NewAppAction(ResourceExplorerPart explorerPart) {
		super("应用");
		setToolTipText("应用");
		this.explorerPart = explorerPart;
		setImageDescriptor(ImageManager.getImageDescriptor("icons/xui_icons/new_app.gif"));
	}

	public void run() {
		selection = (IStructuredSelection) this.explorerPart.getTreeViewer().getSelection();
		// The wizard receives the explorer part itself as well as the selection passed to init.
		ApplicationWizard wizard = new ApplicationWizard(explorerPart);
		wizard.init(PlatformUI.getWorkbench(), selection);
		wizard.setNeedsProgressMonitor(true);
		IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
		// Reuses the stored section when present and otherwise adds it, so settings survive
		// between openings.
		IDialogSettings wizardSettings = workbenchSettings.getSection("NewAppAction");
		if (wizardSettings == null) {
			wizardSettings = workbenchSettings.addNewSection("NewAppAction");
		}
		wizard.setDialogSettings(wizardSettings);
		// Null parent shell: the dialog opens as a top-level window.
		WizardDialog dialog = new WizardDialog(null, wizard);
		dialog.create();
		dialog.getShell().setText("新建应用");
		dialog.open();
	}
}
