/*
 * An action that opens the application wizard, but only when the first element selected in the
 * resource explorer tree is a Java project named StudioPlugin2.BIZ (case ignored). In any other
 * case run does nothing.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.ResourceExplorerPart;
import com.callavel.studio.widgets.ApplicationWizardDialog;
import com.callavel.studio.wizard.ApplicationWizard;

import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.PlatformUI;

public class ApplicationAction extends Action implements ISelectionChangedListener {
	
	IStructuredSelection selection;
	private ResourceExplorerPart resourceExplorer;
	
	public ApplicationAction(ResourceExplorerPart resourceExplorer) {
		super("新建应用");
		setToolTipText("新建应用");
		this.resourceExplorer = resourceExplorer;
	}

	public void run() {
		// Reads the selection straight from the tree viewer, so run does not depend on
		// selectionChanged having been called.
		selection = (IStructuredSelection) resourceExplorer.getTreeViewer().getSelection();
		Object node = selection.getFirstElement();
		if (node instanceof JavaProject){
			if(((JavaProject) node).getElementName().equalsIgnoreCase(StudioPlugin2.BIZ)) {
				
				ApplicationWizard wizard = new ApplicationWizard(resourceExplorer);
				// The wizard gets the current selection when it is initialised.
				wizard.init(PlatformUI.getWorkbench(), selection);
				ApplicationWizardDialog wizardDialog = new ApplicationWizardDialog(null, wizard);
				wizardDialog.create();
				// The shell exists only after create(). Its width is kept at 400 or more (350
				// becomes 400, 520 stays 520), and its height is set to 400.
				wizardDialog.getShell().setSize(Math.max(400, wizardDialog.getShell().getSize().x), 400);
				wizardDialog.open();
			}
						
		}	
	}

	public void selectionChanged(SelectionChangedEvent event) {
		// Stores the latest selection, but run replaces this value before it uses it.
		selection = (IStructuredSelection) event.getSelection();
	}
}
