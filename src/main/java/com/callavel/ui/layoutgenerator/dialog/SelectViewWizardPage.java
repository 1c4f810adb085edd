/*
 * Shows a list of view elements in a one-column table on a wizard page, so the user can pick one
 * and the caller can read back its position. The list given to the constructor becomes the viewer
 * input in createControl. Each DOM Element is labelled by its id attribute, and the first row is
 * preselected. A double-click calls nextPressed only when the hosting container is one of the
 * listed dialog types. getReturnData reads the table, so it needs createControl to have run.
 */
package com.callavel.ui.layoutgenerator.dialog;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.w3c.dom.Element;

public class SelectViewWizardPage extends WizardPage {
	/**
	 * Raw list; elements that are not DOM Elements show as empty rows.
	 */
	private java.util.List views = null;
	private TableViewer viewer;
	private Table table;

	public SelectViewWizardPage(List views) {
		super("SelectView");
		setTitle("选择视图");
		setDescription("请选择生成内容的目标视图");
		this.views = views;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new FillLayout());
		viewer = new TableViewer(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.VIRTUAL);
		table = viewer.getTable();
		table.setHeaderVisible(true);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				IWizardContainer container = getWizard().getContainer();
				// Any other container type makes the double-click do nothing.
				if (container instanceof SelectViewWizardDialog) {
					((SelectViewWizardDialog) container).nextPressed();
				} else if (container instanceof GenerateTreeWizardDialog) {
					((GenerateTreeWizardDialog) container).nextPressed();
				} else if (container instanceof GenerateLayoutWizardDialog) {
					((GenerateLayoutWizardDialog) container).nextPressed();
				} else if (container instanceof MobileGenerateGridWizardDialog) {
					((MobileGenerateGridWizardDialog) container).nextPressed();
				} else if (container instanceof MobileGenerateLayoutWizardDialog) {
					((MobileGenerateLayoutWizardDialog) container).nextPressed();
				}
			}
		});
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setWidth(389);
		column.setText("所有视图");
		viewer.setInput(views);
		// Preselecting row 0 makes getReturnData give 0 if the user never clicks a row; with an
		// empty list nothing is selected.
		table.select(0);
		setControl(container);
	}

	public int getReturnData() {
		// Gives -1 when no row is selected. No sorter is set, so the index matches the position in
		// the views list.
		return table.getSelectionIndex();
	}

	class ViewLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof Element) {
				Element m = (Element) element;
				// The table has just one column, so only index 0 gets the id; everything else
				// falls through to an empty string.
				if (columnIndex == 0) {
					return m.getAttribute("id");
				}
			}
			return "";
		}
	}
}
