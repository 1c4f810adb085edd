/*
 * Shows a resizable OK/Cancel JFace dialog that embeds a WidgetSelectProcessComposite for choosing
 * records from a DataSet, with a text field below it. The data set and any preset result must be
 * supplied before the dialog area is built, because createDialogArea copies them into the widgets
 * only once. Edits in the text field are copied into result, so getResult still works after the
 * widgets are gone. Selected records are found by scanning for a "selected" flag when checkable,
 * or are taken from the data set's own selection otherwise.
 */
package com.callavel.studio.ui.editors.menuCfg;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.TreeDataHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import swing2swt.layout.BorderLayout;

public class WidgetSelectProcessDialog extends Dialog {
	private Text styledText;
	private WidgetSelectProcessComposite composite;
	private boolean checkable;
	private boolean includeAll;
	private DataSet dataSet;
	private String title;
	private Point initialSize;
	/**
	 * Mirrors the text field through its modify listener; a value set before opening seeds the
	 * field in createDialogArea.
	 */
	private String result ="";

	public WidgetSelectProcessDialog(Shell parentShell, boolean checkable, boolean includeAll) {
		this(parentShell, checkable, includeAll, null, null);
	}

	public WidgetSelectProcessDialog(Shell parentShell, boolean checkable, String title) {
		this(parentShell, checkable, false, title, null);
	}

	public WidgetSelectProcessDialog(Shell parentShell, String title){
		this(parentShell, true, false, title, null);
	}

	public WidgetSelectProcessDialog(Shell parentShell, boolean checkable, boolean includeAll, String title, Point initialSize) {
		super(parentShell);
		this.checkable = checkable;
		this.includeAll = includeAll;
		this.title = title;
		this.initialSize = initialSize;
	}
	
	/**
	 * Leaves initialSize null, so getInitialSize falls back to 535 by 475.
	 */
	public WidgetSelectProcessDialog(Shell shell, boolean checkable, boolean includeAll, String title) {
		super(shell);
		this.checkable = checkable;
		this.includeAll = includeAll;
		this.title = title;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Composite composite2 = new Composite(container, SWT.NONE);
		composite2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite2.setLayout(new BorderLayout(0, 0));
		
		composite = new WidgetSelectProcessComposite(composite2, SWT.NONE, checkable, includeAll, WidgetSelectProcessDialog.this);
		composite.setLayoutData(BorderLayout.CENTER);
		Composite composite3 = new Composite(composite2, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 0;
		composite3.setLayout(gridLayout);
		composite3.setLayoutData(BorderLayout.SOUTH);
		Label label = new Label(composite3, SWT.NONE);
		label.setText("属性值:");
		styledText = new Text(composite3, SWT.BORDER);
		GridData data4 = new GridData(SWT.FILL, SWT.FILL, true, false);
		styledText.setLayoutData(data4);
		// Keeps result equal to the field on every edit, so the typed text is still available
		// after the dialog closes and the field is disposed.
		styledText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				result = WidgetSelectProcessDialog.this.styledText.getText();
			}
		});
		styledText.setText(result);
		// The data set reaches the composite only here; calling setDataSet after the dialog opens
		// changes the field but not the composite.
		composite.setDataSet(dataSet);
		return container;
	}

	public Text getStyledText() {
		return styledText;
	}

	public String getResult() {
		return result;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialSize() {
		// A size given in the constructor or through setInitialSize wins over the fixed default.
		if (this.initialSize != null) {
			return this.initialSize;
		}
		return new Point(535, 475);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// With a null title the shell keeps whatever text the superclass set.
		if (this.title != null)
			shell.setText(this.title);
	}

	public void setDataSet(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	public DataSet getDataSet() {
		return this.dataSet;
	}

	/**
	 * Returns "" when nothing is selected or the first selected record has no value under name, so
	 * callers never get null.
	 */
	public String getValue(String name) {
		String result = "";
		DataRecord dataRecord = getFirstSelection();
		if (dataRecord != null) {
			result = dataRecord.getString(name);
			if (result == null)
				result = "";
		}
		return result;
	}

	public DataRecord getFirstSelection() {
		List<DataRecord> selections = getSelections();
		if (selections.size() > 0) {
			return selections.get(0);
		}
		return null;
	}

	/**
	 * When checkable, walks the records from dataSet.getData() through the composite and keeps
	 * those whose "selected" string equals "true", in traversal order. Both branches need dataSet
	 * set, and the checkable branch also needs the composite built by createDialogArea.
	 */
	public List<DataRecord> getSelections() {
		final List<DataRecord> result = new ArrayList<DataRecord>();
		if (checkable) {
			composite.traverseRecords(new TreeDataHandler() {
				public void excute(DataRecord r) {
					if ("true".equals(r.getString("selected")))
						result.add(r);
				}
			}, dataSet.getData());
		} else {
			return dataSet.getSelectedRecord();
		}
		return result;
	}

	/**
	 * Replaces any size passed to the constructor, but only takes effect if called before the
	 * dialog opens.
	 */
	public void setInitialSize(int width, int height) {
		this.initialSize = new Point(width, height);
	}

	public void setTitle(String title) {
		this.title = title;
	}
	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * Only usable after createDialogArea, since styledText is null until then; before opening, use
	 * setResult instead.
	 */
	public void setStyledText(String result) {
		this.styledText.setText(result);
		this.result = result;
	}
	
	public void setResult(String result) {
		this.result = result;
	}
	
	@Override
	public void okPressed() {
		super.okPressed();
	}
	
	
}
