/*
 * Opens a Java class wizard on the explorer's current selection. The projectMode flag picks
 * between the JDT class-creation wizard and the studio's own class-file wizard; only the latter
 * gets dialog settings, kept in the "NewProcedureAction" section. Both paths then share the same
 * creation, title, help context and opening steps.
 */
package com.callavel.studio.wizard.actions;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.wizard.NewClassFileWizard;

import org.eclipse.jdt.internal.ui.wizards.NewClassCreationWizard;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 * 新建JAVA文件
 */
public class NewClassAction extends Action {
	private ResourceExplorerPart explorerPart;
	private IStructuredSelection selection;
	/**
	 * True selects the JDT wizard; NewBuiltMenu passes true for package roots and fragments and
	 * false for source folders.
	 */
	private boolean projectMode;
	
	public NewClassAction(ResourceExplorerPart explorerPart, boolean projectMode) {
		super("java文件");
		setToolTipText("java");
		this.explorerPart = explorerPart;
		this.projectMode = projectMode;
		setImageDescriptor(ImageManager.getImageDescriptor("newclass_wiz.gif"));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.ui.ide.create_file_action_context");
	}
	
	public void run() {
		selection = (IStructuredSelection) this.explorerPart.getTreeViewer().getSelection();
		WizardDialog dialog = null;
		// The JDT wizard is given no dialog settings section, unlike the other branch.
		if (projectMode) {
			NewClassCreationWizard wizard = new NewClassCreationWizard();
			wizard.init(PlatformUI.getWorkbench(), selection);
			wizard.setNeedsProgressMonitor(true);
			dialog = new WizardDialog(null, wizard);
		} else {
			NewClassFileWizard wizard = new NewClassFileWizard();
			wizard.init(PlatformUI.getWorkbench(), selection);
			wizard.setNeedsProgressMonitor(true);
			IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
			// This section name is also used for procedure-related settings, so both read and
			// write the same stored values.
			IDialogSettings wizardSettings = workbenchSettings.getSection("NewProcedureAction");
			if (wizardSettings == null) {
				wizardSettings = workbenchSettings.addNewSection("NewProcedureAction");
			}
			wizard.setDialogSettings(wizardSettings);
			dialog = new WizardDialog(null, wizard);
		}
		// create() must run before getShell() below, since the shell exists only after creation.
		dialog.create();
		dialog.getShell().setText("新建java文件");
		PlatformUI.getWorkbench().getHelpSystem().setHelp(dialog.getShell(), "org.eclipse.ui.ide.new_file_wizard_context");
		dialog.open();
	}
}
