/*
 * Lays out a two-pane page for concept range relations, split by a SashForm. The left pane holds a
 * toolbar and a table pairing each concept range relation with its domain concept. The right pane
 * holds a toolbar and a table of foreign key fields by name and type. Only widgets are built here:
 * no listeners are registered, no rows are filled, and page completion is left at the WizardPage
 * default.
 */
package com.callavel.studio.wizard;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import swing2swt.layout.BorderLayout;

public class D2oConceptRangeRelWizardPage extends WizardPage {
	/**
	 * Right-pane table whose two columns hold a foreign key field's name and its type.
	 */
	private Table foreignKeyTable;
	/**
	 * Left-pane table whose two columns hold a concept range relation and its domain concept.
	 */
	private Table conceptRangeTable;

	/**
	 * Create the wizard
	 */
	public D2oConceptRangeRelWizardPage() {
		super("wizardPage");
		setTitle("概念域关系");
		setDescription("请配置概念域关系");
	}
	
	/**
	 * Create contents of the wizard
	 * @param parent
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayout(new BorderLayout(0, 0));
		setControl(container);

		// Its two children, created below in this order, become the left and right panes.
		final SashForm sashForm = new SashForm(container, SWT.NONE);

		final Composite composite = new Composite(sashForm, SWT.NONE);
		composite.setLayout(new BorderLayout(0, 0));

		final ToolBar toolBar = new ToolBar(composite, SWT.NONE);
		// NORTH keeps the toolbar above the table within the pane's BorderLayout.
		toolBar.setLayoutData(BorderLayout.NORTH);

		final ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
		toolItem.setText("添加概念域关系");

		final ToolItem toolItem_1 = new ToolItem(toolBar, SWT.PUSH);
		toolItem_1.setText("删除概念域关系");

		// The viewer is used only to create the table; the page keeps the Table and drops the
		// viewer.
		final TableViewer tableViewer = new TableViewer(composite, SWT.BORDER);
		conceptRangeTable = tableViewer.getTable();
		conceptRangeTable.setLinesVisible(true);
		conceptRangeTable.setHeaderVisible(true);

		final TableColumn tableColumn = new TableColumn(conceptRangeTable, SWT.NONE);
		tableColumn.setWidth(100);
		tableColumn.setText("概念域关系");

		final TableColumn tableColumn_1 = new TableColumn(conceptRangeTable, SWT.NONE);
		tableColumn_1.setWidth(100);
		tableColumn_1.setText("域概念");

		final Composite composite_1 = new Composite(sashForm, SWT.NONE);
		composite_1.setLayout(new BorderLayout(0, 0));

		ToolBar toolBar_1 = new ToolBar(composite_1, SWT.NONE);
		toolBar_1.setLayoutData(BorderLayout.NORTH);

		final ToolItem toolItem_2 = new ToolItem(toolBar_1, SWT.PUSH);
		toolItem_2.setText("添加外键字段");

		final ToolItem toolItem_3 = new ToolItem(toolBar_1, SWT.PUSH);
		toolItem_3.setText("删除外键字段");

		final TableViewer tableViewer_1 = new TableViewer(composite_1, SWT.BORDER);
		foreignKeyTable = tableViewer_1.getTable();
		foreignKeyTable.setLinesVisible(true);
		foreignKeyTable.setHeaderVisible(true);

		final TableColumn tableColumn_2 = new TableColumn(foreignKeyTable, SWT.NONE);
		tableColumn_2.setWidth(156);
		tableColumn_2.setText("字段名称");

		final TableColumn tableColumn_3 = new TableColumn(foreignKeyTable, SWT.NONE);
		tableColumn_3.setWidth(100);
		tableColumn_3.setText("字段类型");
		// This must run after both panes exist, because SashForm needs exactly one weight per
		// child. The weights 165 and 414 give the left pane 165/579 of the width, about 28%.
		sashForm.setWeights(new int[] {165, 414 });
	}

}
