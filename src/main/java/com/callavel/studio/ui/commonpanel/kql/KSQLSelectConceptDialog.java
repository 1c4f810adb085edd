/*
 * Shows the records of a DataSet in a multi-select table with a text filter above it, so the user
 * can pick concepts. setConceptDataSet must be called before the dialog opens, because building
 * the area and filtering both read the data set. Filtering switches each record's visible flag by
 * a case-insensitive substring match on its "name" field. OK requires at least one selected row
 * and copies the rows' records into the list returned by getSelection.
 */
package com.callavel.studio.ui.commonpanel.kql;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.commonpanel.TextFilterComposite;
import com.callavel.studio.ui.exjface.DataSetTableViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class KSQLSelectConceptDialog extends Dialog {
	private DataSetTableViewer tableViewer;
	private Table table;
	private DataSet dataSet;
	/**
	 * Cleared on every button press, so it is empty after Cancel and holds only the last confirmed
	 * choice after OK.
	 */
	private List<DataRecord> selection = new ArrayList<DataRecord>();

	public KSQLSelectConceptDialog(Shell shell) {
		super(shell);
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
	}
	
	public void setConceptDataSet(DataSet conceptDataSet){
		this.dataSet = conceptDataSet;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite contentComposite = (Composite) super.createDialogArea(parent);
		Composite tComp = new Composite(contentComposite, SWT.NONE);
		tComp.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		GridLayout tLo = new GridLayout();
		tLo.horizontalSpacing = 0;
		tLo.marginHeight = 0;
		tLo.marginWidth = 0;
		tComp.setLayout(tLo);
		
		// The filter string passed in is ignored; filterRecords reads the current text from the
		// composite itself.
		filterComposite = new TextFilterComposite(tComp, SWT.NONE, true) {
			public void doFilter(String filter) {
				filterRecords();
			}
		};
		filterComposite.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		
		tableViewer = new DataSetTableViewer(contentComposite, SWT.MULTI
				| SWT.BORDER | SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		tableViewer.setDataSet(dataSet);
		// Runs once at creation so the visible flags match the empty filter, which shows every
		// record.
		filterRecords();
		return contentComposite;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		super.createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		super.createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	protected Point getInitialSize() {
		return new Point(400, 500);
	}

	private TextFilterComposite filterComposite;
	/**
	 * Example: the key "ord" keeps "Order" and "Record" and hides "Item". An empty key matches
	 * every name, because indexOf("") is 0. Each record's "name" must not be null, or toLowerCase
	 * throws.
	 */
	private void filterRecords() {
		String key = filterComposite.getFilterText().toLowerCase();
		List<DataRecord> records = dataSet.getData();
		for (DataRecord rec : records) {
			String name = rec.getString("name").toLowerCase();
			if (name.indexOf(key) != -1) {
				rec.setVisible(true);
			} else {
				rec.setVisible(false);
			}
		}
		// The data set is set again and the viewer refreshed so the table picks up the changed
		// visible flags.
		tableViewer.setDataSet(dataSet);
		tableViewer.refresh();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("请选择概念");
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		selection.clear();
		if(buttonId==IDialogConstants.OK_ID){
			TableItem[] items = table.getSelection();
			// With nothing selected, the warning returns before the base handler, so the dialog
			// stays open.
			if(items.length==0){
				MessageDialog.openWarning(this.getShell(), "提示", "请选择需要查询的关系");
				return;
			}
			for(TableItem item:items){
				// Each item's data is cast to DataRecord, which depends on the viewer storing the
				// record as the item data.
				selection.add((DataRecord) item.getData());
			}
		}
		super.buttonPressed(buttonId);
	}
	
	public List<DataRecord> getSelection(){
		return selection;
	}
}
