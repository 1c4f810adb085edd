/*
 * Wizard page where the user picks one relation from a filterable table. The constructor's
 * relations list becomes the viewer input as it is. Each element is a comma-separated string whose
 * first field fills the first column and whose third field fills the second. getTreeRelation reads
 * the current selection afterwards. A double-click asks the enclosing dialog to finish when that
 * dialog is a GenerateTreeWizardDialog.
 */
package com.callavel.ui.layoutgenerator.dialog;

import com.callavel.studio.ui.commonpanel.TextFilterComposite;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * 选择Tree对应的关系
 */
public class SelectTreeRelationWizardPage extends WizardPage {
	private List relations = null;
	private TableViewer viewer;
	private TreeFilter filter;
	private Table table;
	private TextFilterComposite filterComposite;
	
	public SelectTreeRelationWizardPage(List relations) {
		super("SelectTreeRelation");
		setTitle("选择关系");
		setDescription("请选择一个关系作为Tree视图的展示列");
		this.relations = relations;
	}
	
	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayout(new GridLayout());

		filterComposite = new TextFilterComposite(container, SWT.NONE, true) {
			@Override
			public void doFilter(String filterText) {
				// Uses the composite's current text; one filter instance is reused across changes.
				applyFilter(filterComposite.getFilterText());
			}
		};
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		viewer = new TableViewer(container, SWT.VIRTUAL | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		table = viewer.getTable();
		table.setHeaderVisible(true);
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1);
		table.setLayoutData(gridData);

		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new TreeLabelProvider());
		
		// 双击直接确认选择
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// A double-click only confirms when the wizard sits in a GenerateTreeWizardDialog;
				// in any other container it does nothing.
				IWizardContainer container =  getWizard().getContainer();
				if (container instanceof GenerateTreeWizardDialog) {
					((GenerateTreeWizardDialog)container).okPressed();
				}
			}
		});

		TableColumn treeColumn = new TableColumn(table, SWT.NONE);
		treeColumn.setWidth(180);
		treeColumn.setText("关系名称");
		
		TableColumn contentColumn = new TableColumn(table, SWT.NONE);
		contentColumn.setWidth(180);
		contentColumn.setText("关系标识");
		
		viewer.setInput(relations);
		// The first relation is selected at start, so getTreeRelation has a value even without a
		// click. An empty list leaves no selection.
		table.select(0);

		setControl(container);
	}
	
	/**
	 * 应用过滤条件
	 * @param filterText
	 */
	private void applyFilter(String filterText) {
		// Created once, then re-added with the new text on each change.
		if (filter == null) {
			filter = new TreeFilter();
		}
		filter.setFilterText(filterText);
		viewer.addFilter(filter);
	}

	/**
	 * 获取用户选择的关系
	 */
	public String getTreeRelation() {
		// Works on the first selected element; with no selection the result is null.
		Object selected = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		if (selected == null) {
			return null;
		}
		String result = (String) selected;
		String[] values = result.split(",");
		// Returns the second comma field, or the first when the second is empty: "n,,i" gives "n"
		// and "n,c,i" gives "c".
		return "".equals(values[1]) ? values[0] : values[1]; 
	}
	
	class TreeFilter extends ViewerFilter {
		private String filterText = "";
		
		public void setFilterText(String filterText) {
			this.filterText = filterText;
		}
		
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// A case-insensitive substring test on the whole relation string. There is no checked
			// state here, so any row that does not match is hidden.
			boolean isMatched = element.toString().toLowerCase().contains(filterText.toLowerCase());
			return (isMatched);
		}
	}
	
	class TreeLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof String) {
				String value = (String) element;
				if (columnIndex == 0) {
					// Column 0 shows the first comma field and column 1 the third; elements that
					// are not strings show empty text.
					return value.split(",")[0];
				} else if (columnIndex == 1) {
					return value.split(",")[2];
				}
			}
			return "";
		}
	}
}
