/*
 * Adds an explorer action that, when run, takes the first selected element of the tree and, if it
 * is a workspace resource, passes its local file to createWizardDialog.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.views.ResourceExplorerPart;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public class XuiTemplateWizardAction extends Action implements ISelectionChangedListener{
	
	IStructuredSelection selection;
	private ResourceExplorerPart explorer;
	
	public XuiTemplateWizardAction(ResourceExplorerPart explorer) {
		super("XUI\u6a21\u677f\u5411\u5bfc");
		this.setToolTipText("XUI\u6a21\u677f\u5411\u5bfc");
		this.explorer = explorer;
	}	

	@Override
	public void run() {
		selection = (IStructuredSelection) explorer.getTreeViewer().getSelection();
		// Only the first element counts; other selected items and elements that are not resources
		// are ignored.
		Object obj = selection.getFirstElement();
		if(obj instanceof IResource) {
			IResource cur_res = (IResource) obj;
			createWizardDialog(cur_res.getLocation().toFile());
		}
	}

	public void createWizardDialog(File file){
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
	}
}
