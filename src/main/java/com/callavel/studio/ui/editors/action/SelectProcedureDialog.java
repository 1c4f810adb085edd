/*
 * Lets the user pick one or more procedures from a DataSet shown by a CommonSelectorComposite. A
 * checkbox records whether action parameters should be overridden. The caller must call setDataSet
 * before open, because createDialogArea passes the current dataSet to the selector. After the
 * dialog closes, the caller reads back getSelections, getFirstSelection or getValue. How
 * selections are found depends on multiple: in multi mode every record is scanned for a selected
 * flag, otherwise the DataSet's own selected record is used.
 */
package com.callavel.studio.ui.editors.action;

import com.callavel.design.model.element.Procedure;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.commonpanel.CommonSelectorComposite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import swing2swt.layout.BorderLayout;

/**
 * 选择过程对话框
 * 
 * 
 */
public class SelectProcedureDialog extends Dialog {
	private boolean multiple, checkable;
	private DataSet dataSet;
	private String title;
	private Point initialSize;
	/**
	 * Starts true to match the checkbox's initial state, so the caller sees true if the box is
	 * never touched.
	 */
	private boolean overrideActionParams = true;

	public SelectProcedureDialog(Shell parentShell, boolean multiple, String title) {
		// Short form: checkboxes off, and the default 535 by 475 size.
		this(parentShell, multiple, false, title, null);
	}

	public SelectProcedureDialog(Shell parentShell, boolean multiple, boolean checkable, String title, Point initialSize) {
		super(parentShell);
		this.multiple = multiple;
		this.checkable = checkable;
		this.title = title;
		this.initialSize = initialSize;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		Composite contentComposite = new Composite(dialogArea, SWT.NONE);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		contentComposite.setLayout(new BorderLayout(0, 0));

		final Button overrideButton = new Button(contentComposite, SWT.CHECK);
		overrideButton.setLayoutData(BorderLayout.NORTH);
		overrideButton.setText("覆盖动作参数");
		overrideButton.setSelection(true);
		overrideButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				overrideActionParams = overrideButton.getSelection();
			}
		});

		CommonSelectorComposite selectorComposite = new CommonSelectorComposite(contentComposite, SWT.NONE, multiple, checkable);
		selectorComposite.setLayoutData(BorderLayout.CENTER);
		// Whatever dataSet holds at this moment is the one the selector shows. Changing it with
		// setDataSet after open does not rebind the selector.
		selectorComposite.setDataSet(dataSet);
		selectorComposite.setParentDialog(this);

		return dialogArea;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
	}

	@Override
	protected Point getInitialSize() {
		// A null initialSize, as the short constructor passes, falls back to 535 by 475.
		if (initialSize != null) {
			return initialSize;
		}
		return new Point(535, 475);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// With a null title the shell keeps its default text.
		if (title != null) {
			newShell.setText(title);
		}
	}

	public void setDataSet(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	/**
	 * 取得第一个选择项的过程
	 */
	public Procedure getValue(String name) {
		// The name argument is ignored. The result is the owner value of the first selection, so
		// at least one record must be selected, because getFirstSelection returns null when none
		// is.
		return (Procedure) getFirstSelection().getValue("owner");
	}

	/**
	 * 返回第一个选择项
	 */
	public DataRecord getFirstSelection() {
		List<DataRecord> selections = getSelections();
		// Returns null rather than throwing when nothing is selected.
		if (selections.size() > 0) {
			return selections.get(0);
		}
		return null;
	}

	/**
	 * 返回所有的选择项
	 */
	public List<DataRecord> getSelections() {
		List<DataRecord> selections = new ArrayList<DataRecord>();
		// In multi mode a record counts only if its selected value, read as a string, is exactly
		// "true". For example, with three records flagged true, false and true, the list holds the
		// first and third in data order.
		if (multiple) {
			for (DataRecord record : dataSet.getData()) {
				if ("true".equals(record.getString("selected"))) {
					selections.add(record);
				}
			}
			return selections;
		} else {
			// Single mode relies on the DataSet's own record of which row is selected.
			return dataSet.getSelectedRecord();
		}
	}

	/**
	 * Like setTitle, this only takes effect when called before open, since the size and title are
	 * read while the shell is being created.
	 */
	public void setInitialSize(int x, int y) {
		this.initialSize = new Point(x, y);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	public boolean isOverrideActionParams() {
		return overrideActionParams;
	}

	@Override
	public void okPressed() {
		super.okPressed();
	}
}
