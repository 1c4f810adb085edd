/*
 * Shows a JFace dialog that wraps a CommonSelectorComposite, letting the user pick records from a
 * DataSet as a list or as a tree. The caller sets the DataSet before the dialog opens, because
 * createDialogArea passes it to the composite only once, when the dialog area is built. After the
 * dialog closes, getSelections reads the choice back from the DataSet. getFirstSelection and
 * getValue are built on getSelections.
 */
package com.callavel.studio.ui.dialog;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.commonpanel.CommonSelectorComposite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CommonSelectorDialog extends Dialog {
	protected CommonSelectorComposite selectorComposite;
	/**
	 * Fixed at construction, these two flags decide both how the composite is built and where
	 * getSelections reads the selection from.
	 */
	private boolean multiple, treeMode;
	/**
	 * Must be set before open(), because it is read only when createDialogArea builds the
	 * composite; getSelections also uses it afterwards.
	 */
	private DataSet dataSet;
	private String title;
	private Point initialSize;

	public CommonSelectorDialog(Shell parentShell, boolean multiple,
			boolean treeMode) {
		// A null title keeps the shell's default text, and a null size falls back to 600x480.
		this(parentShell, multiple, treeMode, null, null);
	}

	public CommonSelectorDialog(Shell parentShell, boolean multiple,
			String title) {
		this(parentShell, multiple, false, title, null);
	}

	public CommonSelectorDialog(Shell parentShell, String title) {
		// Defaults to multi-select list mode with no tree.
		this(parentShell, true, false, title, null);
	}

	public CommonSelectorDialog(Shell parentShell, boolean multiple,
			boolean treeMode, String title, Point initialSize) {
		super(parentShell);
		this.multiple = multiple;
		this.treeMode = treeMode;
		this.title = title;
		this.initialSize = initialSize;
	}

	/**
	 * Leaves initialSize null, so the 600x480 default applies unless setInitialSize is called.
	 */
	public CommonSelectorDialog(Shell parentShell, boolean multiple,
			boolean treeMode, String title) {
		super(parentShell);
		this.multiple = multiple;
		this.treeMode = treeMode;
		this.title = title;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		selectorComposite = new CommonSelectorComposite(container, SWT.NONE,
				multiple, treeMode);
		// In tree mode the viewer is limited to tree display before the data arrives.
		if (treeMode)
			selectorComposite.getTreeViewer().setOnlyDisplayTree(true); // 只做为树形显示
		selectorComposite
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Passes whatever DataSet is set at this moment; calling setDataSet after open does not
		// reach the composite.
		selectorComposite.setDataSet(dataSet);
		selectorComposite.setParentDialog(this);
		// 展开所有节点
		if (treeMode)
			selectorComposite.getTreeViewer().expandAll();
		return container;
	}

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// For example, setInitialSize(800, 600) returns 800x600 here; otherwise the size is
		// 600x480.
		if (initialSize != null)
			return initialSize;
		else
			return new Point(600, 480);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// A null title leaves the text that Dialog.configureShell set.
		if (title != null)
			shell.setText(title);
	}

	public void setDataSet(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	public CommonSelectorComposite getCommonSelectorComposite() {
		return selectorComposite;
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	/**
	 * Never returns null: an empty selection or a null column value both give "".
	 */
	public String getValue(String column) {
		String value = "";
		DataRecord record = getFirstSelection();
		if (record != null) {
			String tmp = record.getString(column);
			value = (tmp == null ? "" : tmp);
		}
		return value;
	}

	/**
	 * Returns null when getSelections is empty.
	 */
	public DataRecord getFirstSelection() {
		List<DataRecord> records = getSelections();
		if (records.size() > 0)
			return records.get(0);
		return null;
	}

	public List<DataRecord> getSelections() {
		List<DataRecord> records = new ArrayList<DataRecord>();
		// In multi-select list mode each record keeps its state in a "selected" column; only the
		// exact string "true" counts, so null or "TRUE" are skipped, and the dataset order is
		// kept. Single-select and tree modes delegate to dataSet.getSelectedRecord().
		if (multiple && !treeMode) {
			for (DataRecord record : dataSet.getData()) {
				String selected = record.getString("selected");
				if ("true".equals(selected))
					records.add(record);
			}
			return records;
		} else {
			return dataSet.getSelectedRecord();
		}
	}

	/**
	 * Works only before the shell is sized, since getInitialSize is read when the dialog is
	 * created.
	 */
	public void setInitialSize(int x, int y) {
		this.initialSize = new Point(x, y);
	}

	/**
	 * The title is applied in configureShell, so a change made after the shell exists does not
	 * update it.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	public void okPressed() {
		// Only delegates, closing the dialog with the OK return code; the selection is still read
		// later through getSelections.
		super.okPressed();
	}
}
