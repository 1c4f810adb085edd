/*
 * Opens a JFace dialog whose content area holds an ActionDetailPanel, with OK and Cancel buttons,
 * a fixed starting size and a set window title.
 */
package com.callavel.studio.ui.editors.action;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ActionDetailDialog extends Dialog {

	public ActionDetailDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		
		// Both text arguments are empty strings, so the panel starts blank; the GridData lets it
		// fill all spare space in the container's grid layout.
		ActionDetailPanel actionDetailPanel = new ActionDetailPanel(container, SWT.NONE, "", "");
		actionDetailPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		return container;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// The final true makes OK the default button, so Enter triggers it.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getInitialSize() {
		// Uses 650 by 450 pixels instead of the computed preferred size.
		return new Point(650, 450);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("添加Action");
	}
}
