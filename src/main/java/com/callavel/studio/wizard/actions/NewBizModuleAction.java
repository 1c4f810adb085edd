/*
 * Opens the business-module wizard on the explorer's current selection in a top-level dialog
 * titled for a new business module, storing its settings under "NewBizModuleAction" in the IDE
 * dialog settings.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.BizModuleWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 * 新建业务模块
 */
public class NewBizModuleAction extends Action {
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;

	public NewBizModuleAction(ResourceExplorerPart explorerPart) {
		super("新建业务模块");
		setToolTipText("新建业务模块");
		this.explorerPart = explorerPart;
		setImageDescriptor(ImageManager.getImageDescriptor("icons/new_model.gif"));
	}

	public void run() {
		selection = (IStructuredSelection) this.explorerPart.getTreeViewer().getSelection();
		// The explorer part is handed to the wizard alongside the selection given to init.
		BizModuleWizard wizard = new BizModuleWizard(explorerPart);
		wizard.init(PlatformUI.getWorkbench(), selection);
		wizard.setNeedsProgressMonitor(true);
		IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
		// Looked up first and added only when missing, so earlier values are kept.
		IDialogSettings wizardSettings = workbenchSettings.getSection("NewBizModuleAction");
		if (wizardSettings == null) {
			wizardSettings = workbenchSettings.addNewSection("NewBizModuleAction");
		}
		wizard.setDialogSettings(wizardSettings);
		// Null parent shell, so the dialog is top-level.
		WizardDialog dialog = new WizardDialog(null, wizard);
		dialog.create();
		dialog.getShell().setText("新建业务模块");
		dialog.open();
	}
}
