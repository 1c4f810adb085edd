/*
 * Adds a "New" submenu to a view's context menu, but only when each selected element is one a
 * new-file wizard can start from. The selection comes from the action context, so a context must
 * be set on the group before the menu is filled. The submenu content is built from the site's
 * workbench window.
 */
package com.callavel.studio.ui.views;

import com.callavel.studio.ui.views.action.NewWizardMenu;

import java.util.Iterator;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.internal.ui.actions.ActionMessages;
import org.eclipse.jdt.internal.ui.workingsets.IWorkingSetIDs;
import org.eclipse.jdt.ui.IContextMenuConstants;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.actions.ActionGroup;

/**
 * @title: ADD NEW WIZARD
 *
 */
@SuppressWarnings("restriction")
public class NewWizardsActionGroup  extends ActionGroup {
	private IWorkbenchSite site;
	
	public NewWizardsActionGroup(IWorkbenchSite site){
		this.site=site;
	}
	
	@Override
	public void fillContextMenu(IMenuManager menu) {
		super.fillContextMenu(menu);
		ISelection selection = getContext().getSelection();
		if(selection instanceof IStructuredSelection &&  isSelectionAcceptable((IStructuredSelection)selection)) {
			MenuManager newMenu = new MenuManager(ActionMessages.NewWizardsActionGroup_new);
			// The target menu must already have the GROUP_NEW group, since JFace rejects appending
			// to a group it lacks.
			menu.appendToGroup(IContextMenuConstants.GROUP_NEW, newMenu);
			newMenu.add(new NewWizardMenu(site.getWorkbenchWindow()));
		}
		 
	}

	private boolean isSelectionAcceptable(IStructuredSelection selection) {
		// An empty selection counts as acceptable, so the submenu still shows when nothing is
		// selected.
		if(selection.size() == 0){
			return true;
		}
		Iterator itr= selection.toList().iterator();
		while (itr.hasNext()){
			// One unacceptable element hides the submenu for the whole selection, as with a method
			// selected beside a package.
			if (! isElementAcceptable(itr.next()))
				return false;
		}
		return true;
	}
	private boolean isElementAcceptable(Object o) {
		if (o == null){
			return true;
		}	
		if (o instanceof IResource)
			return true;
		if (o instanceof IJavaElement) {
			// Only elements from project down to type pass; members inside a type, such as methods
			// or fields, fail.
			int type= ((IJavaElement) o).getElementType();
			return 	(type == IJavaElement.JAVA_PROJECT
					|| type == IJavaElement.PACKAGE_FRAGMENT_ROOT
					|| type == IJavaElement.PACKAGE_FRAGMENT
					|| type == IJavaElement.COMPILATION_UNIT
					|| type == IJavaElement.TYPE);
		}	
		if (o instanceof IWorkingSet) {
			String id = ((IWorkingSet) o).getId();
			// Working sets pass only with the Java, resource or other ids; a working set with any
			// other id fails.
			return 	IWorkingSetIDs.JAVA.equals(id)
				|| IWorkingSetIDs.RESOURCE.equals(id)
				|| IWorkingSetIDs.OTHERS.equals(id);
		}	
		return false;
	}
}
