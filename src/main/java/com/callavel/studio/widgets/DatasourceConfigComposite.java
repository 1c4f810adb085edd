/*
 * Builds a two-column table of datasource entries beside a column of buttons; each row shows the
 * dsName and displayName attributes of a dom4j Element taken from a List input. Selecting rows
 * enables the modify button and, if it exists, the delete button, while an empty selection
 * disables them again. The constructor's model argument decides whether add and delete buttons are
 * created, which happens only when it equals 1. Callers attach button actions and set the viewer
 * input through the public fields or getDsTableViewer.
 */
package com.callavel.studio.widgets;

import java.util.List;

import org.dom4j.Element;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class DatasourceConfigComposite extends Composite {

	public TableViewer dsTableViewer;
	public Table dsTable;
	public Button addBtn;
	public Button deleteBtn;
	public Button modifyBtn;

	public TableViewer getDsTableViewer() {
		return dsTableViewer;
	}

	public DatasourceConfigComposite(Composite parent, int swtStyle, int model) {
		super(parent, swtStyle);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		// MULTI allows several rows to be selected at once, and the listener enables the buttons
		// for any non-empty selection, not just a single row.
		dsTableViewer = new TableViewer(this, SWT.BORDER | SWT.MULTI
				| SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		dsTableViewer.getTable().setLayoutData(gd);
		dsTable = dsTableViewer.getTable();
		dsTable.setLinesVisible(true);
		dsTable.setHeaderVisible(true);
		dsTableViewer.setContentProvider(new ListContentProvider());
		dsTableViewer.setLabelProvider(new ElementLabelProvider());

		dsTable.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				if (dsTable.getSelection().length > 0) {
					// deleteBtn stays null unless model was 1, hence the guard; modifyBtn needs
					// none because the constructor always creates it before any user selection can
					// fire.
					if (deleteBtn != null) {
						deleteBtn.setEnabled(true);
					}
					modifyBtn.setEnabled(true);
				} else {
					if (deleteBtn != null) {
						deleteBtn.setEnabled(false);
					}
					modifyBtn.setEnabled(false);
				}
			}

		});
		// The order of these columns gives index 0 and 1, the same indexes ElementLabelProvider
		// switches on, so reordering them means changing both.
		TableColumn column = new TableColumn(dsTable, SWT.NONE);
		column.setWidth(113);
		column.setText("数据源名称");
		TableColumn column_2 = new TableColumn(dsTable, SWT.NONE);
		column_2.setWidth(212);
		column_2.setText("数据源类型");
		Composite composite2 = new Composite(this, SWT.NONE);
		final GridData gd_lc = new GridData(SWT.FILL, SWT.FILL, false, false);
		composite2.setLayoutData(gd_lc);
		GridLayout layout2 = new GridLayout();
		layout2.marginHeight = 0;
		composite2.setLayout(layout2);

		// add and delete buttons exist only in dialog mode
		if (model == 1) {
			addBtn = new Button(composite2, SWT.NONE);
			GridData gd3 = new GridData(SWT.FILL, SWT.FILL, true, false);
			addBtn.setLayoutData(gd3);
			addBtn.setText("    增加    ");
			addBtn.setSize(80, 10);
			deleteBtn = new Button(composite2, SWT.NONE);
			GridData gd2 = new GridData(SWT.FILL, SWT.FILL, true, false);
			deleteBtn.setLayoutData(gd2);
			deleteBtn.setText("    删除    ");
			deleteBtn.setEnabled(false);
		}
		modifyBtn = new Button(composite2, SWT.NONE);
		GridData gd4 = new GridData(SWT.FILL, SWT.FILL, true, false);
		modifyBtn.setLayoutData(gd4);
		modifyBtn.setText("    修改    ");
		// Starts disabled because nothing is selected yet; the selection listener is the only code
		// here that turns it on.
		modifyBtn.setEnabled(false);
	}

	class ElementLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Returns null for anything that is not a dom4j Element or for a column index other than 0
		 * or 1, leaving that cell empty.
		 */
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof Element) {
				Element e = (Element) element;
				if (columnIndex == 0) {
					return e.attributeValue("dsName");
				} else if (columnIndex == 1) {
					return e.attributeValue("displayName");
				}
			}
			return null;
		}

	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	class ListContentProvider implements IStructuredContentProvider {
		public void dispose() {
		}

		/**
		 * Any input that is not a List, null included, yields an empty table instead of an error.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof List) {
				return ((List) inputElement).toArray();
			}
			return new Object[] {};
		}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
		}
	}
}
