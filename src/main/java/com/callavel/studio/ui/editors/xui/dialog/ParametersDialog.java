/*
 * Shows a 500 by 375 dialog with OK and Cancel whose area is filled by a ParametersEditor. The
 * list given to setDataEntries is handed to the editor only when the dialog area is built, so it
 * must be set before the dialog opens. getReurnData reads the editor's data set, so it can only be
 * called after that area exists.
 */
package com.callavel.studio.ui.editors.xui.dialog;

import com.callavel.studio.data.DataSet;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ParametersDialog extends Dialog {

	private List dataEntries;
	private ParametersEditor editor;

	public ParametersDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		FillLayout fillLayout = new FillLayout();
		container.setLayout(fillLayout);
		// The editor is created only here, so the field stays null until createDialogArea has run.
		editor = new ParametersEditor(container, SWT.NONE);
		editor.setDataEntries(dataEntries);
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(500, 375);
	}

	public void setDataEntries(List dataEntries) {
		this.dataEntries = dataEntries;
	}

	/**
	 * 返回绑定数据
	 */
	public DataSet getReurnData() {
		return editor.getReurnData();
	}
}
