/*
 * Builds the cut, copy, copy-qualified-name, paste, rename and delete actions for a view or page
 * site, with one SWT clipboard shared by copy and paste. Each action listens to the site's
 * selection provider from construction until dispose, so its enabled state follows the selection.
 * fillActionBars binds the actions as global handlers for the edit commands, and fillContextMenu
 * adds them to the "group.edit" menu group, holding delete back for some selections. dispose frees
 * the clipboard and detaches the listeners.
 */
package com.callavel.studio.ui.views;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.action.delete.CCPDeleteAction;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.ui.actions.CopyQualifiedNameAction;
import org.eclipse.jdt.internal.ui.refactoring.reorg.CopyToClipboardAction;
import org.eclipse.jdt.internal.ui.refactoring.reorg.CutAction;
import org.eclipse.jdt.internal.ui.refactoring.reorg.PasteAction;
import org.eclipse.jdt.ui.actions.RenameAction;
import org.eclipse.jdt.ui.actions.SelectionDispatchAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.part.Page;

/**
 * 剪切、复制、粘贴和删除操作
 * 
 * 
 */
public class CCPActionGroup extends ActionGroup {

    private IWorkbenchSite site;
    /**
     * Used by the paste and copy actions; it is created for the site's display and disposed in
     * dispose.
     */
    private Clipboard clipboard;
    /**
     * The order matters because fillContextMenu treats the last entry as the delete action and
     * leaves it out of its loop.
     */
    private SelectionDispatchAction[] actions;
    private SelectionDispatchAction deleteAction;
    private SelectionDispatchAction copyAction;
    private SelectionDispatchAction copyQualifiedNameAction;
    private SelectionDispatchAction pasteAction;
    private SelectionDispatchAction cutAction;
    private SelectionDispatchAction renameAction;
    
    public CCPActionGroup(IViewPart viewPart) {
        this(viewPart.getSite());
		ResourceExplorerPart part = (ResourceExplorerPart) viewPart;
    }
    
    public CCPActionGroup(Page page) {
        this(page.getSite());
    }
    
    /**
     * Both public constructors end here, and the site must already have a shell and a selection
     * provider because both are used before the constructor returns.
     */
    private CCPActionGroup(IWorkbenchSite site) {
        this.site= site;
        clipboard= new Clipboard(this.site.getShell().getDisplay());

		pasteAction = new PasteAction(this.site, clipboard);
		// Each definition id ties the action to the workbench command of that id, so the command's
		// key binding triggers it.
		pasteAction.setActionDefinitionId("org.eclipse.ui.edit.paste");

		copyAction = new CopyToClipboardAction(this.site, clipboard);
		copyAction.setActionDefinitionId("org.eclipse.ui.edit.copy");

		copyQualifiedNameAction = new CopyQualifiedNameAction(this.site);
		copyQualifiedNameAction.setActionDefinitionId("org.eclipse.jdt.ui.edit.text.java.copy.qualified.name");

		cutAction = new CutAction(this.site);
		cutAction.setActionDefinitionId("org.eclipse.ui.edit.cut");

		// 重命名(F2)走重命名重构，模型的重命名参与者(如ModelRenameParticipant)随之改引用
		renameAction = new RenameAction(this.site);
		renameAction.setActionDefinitionId("org.eclipse.ui.edit.rename");

		deleteAction = new CCPDeleteAction(this.site);
		deleteAction.setActionDefinitionId("org.eclipse.ui.edit.delete");

		// Delete must stay last; see fillContextMenu.
		actions = new SelectionDispatchAction[] { cutAction, copyAction,
				copyQualifiedNameAction, pasteAction, renameAction, deleteAction, };

		addSelectionListeners();
    }
    
    /**
     * Adds the necessary selection listeners.
     */
    private void addSelectionListeners() {
        
        ISelectionProvider provider= site.getSelectionProvider();
        ISelection selection= provider.getSelection(); // may be empty
        
        for (int i= 0; i < actions.length; i++) {
            SelectionDispatchAction action= actions[i];
            // Updating with the current selection first sets the enablement correctly before any
            // selection change arrives.
            action.update(selection);
            provider.addSelectionChangedListener(action); 
        }
    }
    
    /**
     * Removes the selection listeners.
     */
    private void removeSelectionListeners() {
        // This is the same provider that addSelectionListeners registered with, since the site
        // field never changes after construction.
        ISelectionProvider provider= site.getSelectionProvider();
        for (int i= 0; i < actions.length; i++) {
            provider.removeSelectionChangedListener(actions[i]);
        }
    }
    
    public IAction getDeleteAction() {
        return deleteAction;
    }
    
    @Override
    public void fillActionBars(IActionBars actionBars) {
        super.fillActionBars(actionBars);
        
        // Registering under the standard action ids makes the workbench's global edit commands run
        // these actions while this part is active.
        actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), deleteAction);
        actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), copyAction);
        actionBars.setGlobalActionHandler("org.eclipse.jdt.ui.actions.CopyQualifiedName", copyQualifiedNameAction);
        actionBars.setGlobalActionHandler(ActionFactory.CUT.getId(), cutAction);
        actionBars.setGlobalActionHandler(ActionFactory.PASTE.getId(), pasteAction);
        actionBars.setGlobalActionHandler(ActionFactory.RENAME.getId(), renameAction);
        
    }
    
	@Override
	public void fillContextMenu(IMenuManager manager) {
		super.fillContextMenu(manager);

		// all actions but the last (== delete action)
		for (int i = 0; i < actions.length - 1; i++) {
			SelectionDispatchAction action = actions[i];
			// only add Cut action if it is enabled
			if (action != cutAction || cutAction.isEnabled())
				manager.appendToGroup("group.edit", action);
		}
		// The context must already be set and hold an IStructuredSelection, otherwise the cast
		// throws.
		ISelection s = getContext().getSelection();
		IStructuredSelection t = (IStructuredSelection) s;
		Object resource = t.getFirstElement();
		// Delete is added only when the first element is non-null and not an IJavaProject, and the
		// name test below does not match.
		if (resource != null) {
			String r = t.getFirstElement().toString();
			if (resource instanceof IJavaProject)
				;// do nothing
			else {
				// The test drops the first character, lower-cases the text, and requires a start
				// of "/" + lower-cased StudioPlugin2.UI + "/" and an end of "/component" or
				// "/context". For example, with UI written as <ui>, "x/<ui>/a/Component" matches
				// and delete is hidden, while "x/<ui>/a/other" does not.
				boolean b = (r.substring(1).toLowerCase().startsWith("/"+StudioPlugin2.UI.toLowerCase()+"/")
						&& (r.toLowerCase().endsWith("/component") || r.toLowerCase().endsWith("/context")));
				if (!b) {
					manager.appendToGroup("group.edit", deleteAction);
				}
			}
		}
	}

    @Override
    public void dispose() {
        super.dispose();
        // The clipboard is set to null so that a repeated dispose does not dispose it a second
        // time.
        if (clipboard != null) {
            clipboard.dispose();
            clipboard= null;
        }
        removeSelectionListeners();
    }
}
