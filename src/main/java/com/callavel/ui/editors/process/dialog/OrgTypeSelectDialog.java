/*
 * Offers a dialog in which the user ticks organization kinds. createDialogArea fills a
 * CommonSelectorComposite with a freshly read OrgKindDataSource dataset. After OK, the caller
 * reads getSelections to get the ticked records. okAction always returns true, so OK always closes
 * the dialog.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.ui.commonpanel.CommonSelectorComposite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class OrgTypeSelectDialog extends Dialog {
	private CommonSelectorComposite selector;
	
	public OrgTypeSelectDialog(Shell parentShell) {
		super(parentShell);
	}
	
	/**
	 * selector is assigned only in createDialogArea, so this must be called after the dialog area
	 * exists. It returns the records whose selected column is true, in dataset order.
	 */
	public List<DataRecord> getSelections() {
		List<DataRecord> result = new ArrayList<DataRecord>();
		for (DataRecord r : selector.getDataSet().getDataRecords()) {
			if (r.getBoolean("selected")) {
				result.add(r);
			}
		}
		return result;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.numColumns = 3;
		
		selector = new CommonSelectorComposite(composite, SWT.NONE, true, false);
		// The dataset is read again from the config file each time the dialog area is built.
		selector.setDataSet(OrgKindDataSource.getDataset());
		return composite;
	}
	
	public boolean okAction() {
		return true;
	}
	
	@Override
	public void okPressed() {
		if(okAction()){
			super.okPressed();
		}
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(
				parent,
				IDialogConstants.OK_ID,
				"确定",
				false);
		createButton(
				parent,
				IDialogConstants.CANCEL_ID,
				"取消",
				false);
	}
	
	@Override
	protected Point getInitialSize() {
		// The width is fixed at 400 pixels, and the height is the shell's computed preferred
		// height.
		Point size = getShell().computeSize(-1,-1);
		size.x = 400;
		return size;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("执行者类型选择");
	}
}
