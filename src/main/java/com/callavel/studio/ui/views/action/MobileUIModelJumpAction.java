/*
 * Action labelled for switching to the mobile UI that registers a Ctrl+K accelerator and a command
 * definition id. It defines no run of its own, and its selectionChanged has an empty body.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.views.ResourceExplorerPart;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;

/**
 * 切换到mobileUI
 */
public class MobileUIModelJumpAction extends  Action implements
		ISelectionChangedListener {
	
	@SuppressWarnings("unused")
	private ResourceExplorerPart explorerPart;


	public MobileUIModelJumpAction(ResourceExplorerPart part) {
		super("切换到mobileUI");
		this.explorerPart = part;
		this.setAccelerator(SWT.CTRL|'K');
		this.setActionDefinitionId("com.callavel.studio.action.MobileUIModelJumpAction");
	}

	public void selectionChanged(SelectionChangedEvent event) {
	}

}
