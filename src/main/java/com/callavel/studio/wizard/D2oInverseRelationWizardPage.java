/*
 * Builds a page with a toolbar above a two-column table that pairs each relation with its inverse
 * relation. Only widgets are created: the add and delete tool items get no listeners here, the
 * table is not filled, and page completion is left at the WizardPage default.
 */
package com.callavel.studio.wizard;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import swing2swt.layout.BorderLayout;

public class D2oInverseRelationWizardPage extends WizardPage {
	/**
	 * In each row, the first column holds the relation and the second holds its inverse.
	 */
	private Table relationTable;

	/**
	 * Create the wizard
	 */
	public D2oInverseRelationWizardPage() {
		super("wizardPage");
		setTitle("互逆关系");
		setDescription("请配置互逆关系");
	}
	
	/**
	 * Create contents of the wizard
	 * @param parent
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayout(new BorderLayout(0, 0));
		setControl(container);

		final ToolBar toolBar = new ToolBar(container, SWT.NONE);
		toolBar.setLayoutData(BorderLayout.NORTH);

		final ToolItem addRelItem = new ToolItem(toolBar, SWT.PUSH);
		addRelItem.setText("添加互逆关系");

		final ToolItem delRelItem = new ToolItem(toolBar, SWT.PUSH);
		delRelItem.setText("删除互逆关系");

		// The viewer is used only to create the table; the page keeps the Table and drops the
		// viewer.
		final TableViewer tableViewer = new TableViewer(container, SWT.BORDER);
		relationTable = tableViewer.getTable();
		relationTable.setLinesVisible(true);
		relationTable.setHeaderVisible(true);
		// CENTER makes the table fill the space left below the NORTH toolbar.
		relationTable.setLayoutData(BorderLayout.CENTER);

		final TableColumn columnRel = new TableColumn(relationTable, SWT.NONE);
		columnRel.setWidth(133);
		columnRel.setText("关系");

		final TableColumn columnInverse = new TableColumn(relationTable, SWT.NONE);
		columnInverse.setWidth(149);
		columnInverse.setText("逆关系");
	}

}
