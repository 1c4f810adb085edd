/*
 * A selection panel for a dialog that shows DataSet records under a text filter, either as a flat
 * table or as a tree. In multi-select mode it adds two toolbar buttons that set or clear every
 * record's "selected" value and then redraw the viewer. The widgets are built in the constructor,
 * but records arrive later through setDataSet, which every listener, button and initSelectedData
 * reads through the data field. Selecting a row sends that record's name to the owning dialog
 * through setStyledText, and in tree mode a double-click calls the dialog's okPressed.
 */
package com.callavel.studio.ui.editors.menuCfg;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.TreeDataHandler;
import com.callavel.studio.ui.commonpanel.TextFilterComposite;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;

public class WidgetSelectProcessComposite extends Composite {
	/**
	 * Stays null until setDataSet is called.
	 */
	DataSet data;
	private DataSetTableViewer tableViewer;
	private DataSetTreeViewer treeViewer;
	/**
	 * Decides whether the toolbar is built and whether setDataSet hides the "selected" column.
	 */
	boolean multiSelect = false;
	private boolean treeMode = false;
	private WidgetSelectProcessDialog dialog;
	TextFilterComposite filterComposite;

	public WidgetSelectProcessComposite(Composite parent, int style, boolean multiSelect, boolean treeMode, WidgetSelectProcessDialog dialog) {
		super(parent, style);
		this.multiSelect = multiSelect;
		this.treeMode = treeMode;
		this.dialog = dialog;
		// Called after the fields are set, because building the content reads multiSelect and
		// treeMode.
		createContentArea();
	}

	/**
	 * Sends the current filter text to whichever viewer was built; createContentArea leaves the
	 * other one null.
	 */
	private void applyFilter() {
		if (tableViewer != null) {
			tableViewer.filter(filterComposite.getFilterText());
		} else if (treeViewer != null) {
			treeViewer.filter(filterComposite.getFilterText());
		}
	}

	protected void createContentArea() {
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		Composite composite = new Composite(this, SWT.NONE);
		GridLayout compositeLayout = new GridLayout();
		compositeLayout.marginWidth = 0;
		compositeLayout.marginHeight = 0;
		composite.setLayout(compositeLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		filterComposite = new TextFilterComposite(composite, SWT.NONE, true) {

			@Override
			public void doFilter(String filterText) {
				// Ignores the argument and reads the text again from filterComposite inside
				// applyFilter.
				applyFilter();
			}

		};
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		if (multiSelect) {
			Composite rightComp = new Composite(composite, SWT.NONE);
			rightComp.setLayout(new FillLayout());
			rightComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			ToolBar toolbar = new ToolBar(rightComp, SWT.FLAT | SWT.RIGHT);
			ToolItem selectAll = new ToolItem(toolbar, SWT.PUSH);
			selectAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (multiSelect) {
						List<DataRecord> records = data.getData();
						traverseRecords(new TreeDataHandler() {

							@Override
							public void excute(DataRecord record) {
								// With a non-blank filter only records whose isMatch is true are
								// marked, so the button respects what is visible; for example,
								// with filter "abc" only matching records become selected. With a
								// blank filter every record and every descendant is marked.
								if (!"".equals(filterComposite.getFilterText().trim())) {
									if (record.isMatch()) {
										record.setValue("selected", true);
									}
								} else {
									record.setValue("selected", true);
								}
							}
						}, records);
						// Redraws the viewer so it shows the changed "selected" values.
						refreshViewers();
					}
				}
			});
			selectAll.setText("全 选");
			ToolItem deselectAll = new ToolItem(toolbar, SWT.PUSH);
			deselectAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (multiSelect) {
						List<DataRecord> records = data.getData();
						traverseRecords(new TreeDataHandler() {

							public void excute(DataRecord record) {
								// Clears every record, with no regard to the current filter.
								record.setValue("selected", false);
							}
						}, records);
						refreshViewers();
					}
				}
			});
			deselectAll.setText("全取消");
		}

		if (!treeMode) {
			tableViewer = new DataSetTableViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
			Table table = tableViewer.getTable();
			table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			table.setLinesVisible(true);
			table.setHeaderVisible(true);

			table.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Reads the selection from the data set rather than from the event and uses
					// only the first record. A null name becomes the text "null" through the
					// string concatenation.
					List selects = data.getSelectedRecord();
					if (selects.size() > 0) {
						DataRecord record = (DataRecord) selects.get(0);
						dialog.setStyledText(record.getValue("name") + "");
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
						
				}
			});
			
			tableViewer.getTable().addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					// Releasing the f key moves focus to the filter box.
					if (e.keyCode == 'f') { // 快捷键 F
						// / search filter
						filterComposite.setFocus();
					}
				}
			});
			// The first row is selected only when the table already has items, and
			// updateSelectionData copies that selection into the viewer's data.
			if (tableViewer.getTable().getItemCount() > 0) {
				tableViewer.getTable().setFocus();
				tableViewer.getTable().select(0);
				tableViewer.updateSelectionData();
			}
			treeViewer = null;
		} else {
			treeViewer = new DataSetTreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
			treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			treeViewer.getTree().setLinesVisible(true);
			treeViewer.getTree().setHeaderVisible(true);

			treeViewer.getTree().addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					if (e.keyCode == 'f') { // 快捷键 F
						// / search filter
						filterComposite.setFocus();
					}
				}
			});
			
			treeViewer.getTree().addMouseListener(new MouseAdapter() {
				//双击展开或收起节点
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					// Double-click toggles the clicked node: an expanded node collapses, a
					// collapsed one opens a single level.
					if (treeViewer.getTree().getSelectionCount() > 0) {
						TreeItem item = treeViewer.getTree().getSelection()[0];
						if (item.getExpanded()) {
							item.setExpanded(false);
						} else {
							treeViewer.expandToLevel(treeViewer.getTree().getSelection()[0].getData(), 1);
						}
					}
				}
				
			});

			treeViewer.getTree().addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					List selects = data.getSelectedRecord();
					if (selects.size() > 0) {
						DataRecord record = (DataRecord) selects.get(0);
						// Only records of type "process" put their name in the dialog; any other
						// record type, or an empty selection, clears the dialog text.
						if (record.getValue("type").equals("process")) {
							dialog.setStyledText(record.getValue("name") + "");
						} else {
							dialog.setStyledText("");
						}
					} else {
						dialog.setStyledText("");
					}

				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					
				}
			});
			
			//双击选中流程
			treeViewer.addDoubleClickListener(new IDoubleClickListener() {
				  
			     @Override
			     public void doubleClick(DoubleClickEvent event) {
			           // The field is declared as WidgetSelectProcessDialog, so this check passes
			           // whenever the dialog is non-null.
			           if(dialog instanceof WidgetSelectProcessDialog) {
			        	   dialog.okPressed();
			           }
			     }
			});

			tableViewer = null;
		}
	}

	final void refreshViewers() {
		if (treeViewer != null) {
			treeViewer.refresh();
		}
		if (tableViewer != null) {
			tableViewer.refresh();
		}
	}

	/**
	 * Depth-first walk that calls the handler on a record before its children, so a handler
	 * reaches every level of a tree. getChildList must return a list, not null.
	 */
	final void traverseRecords(TreeDataHandler handler, List<DataRecord> records) {
		for (DataRecord record : records) {
			handler.excute(record);
			List<DataRecord> children = record.getChildList();
			if (!children.isEmpty()) {
				traverseRecords(handler, children);
			}
		}
	}
	
	/**
	 * s holds comma-separated names; "a,b" marks records named a or b. Names are compared exactly,
	 * so "a, b" looks for " b". Nothing is marked outside multi-select mode or when s is empty or
	 * null.
	 */
	public void initSelectedData(String s) {
		int count=0;
		if (multiSelect && !"".equals(s) && s != null) {
			for (DataRecord record : data.getDataRecords()) {
				// Compares the names against each record returned by getDataRecords.
				if (Arrays.asList(s.split(",")).contains(record.getString("name"))) {
					record.setValue("selected", true);
					count++;
				}
			}
		}
	}

	/**
	 * Must be called before the buttons, selection listeners or initSelectedData are used, since
	 * they all read data.
	 */
	public void setDataSet(DataSet dataSet) {
		data = dataSet;
		if (!multiSelect) {
			// In single-select mode the check column is hidden, but only when it is the first
			// column.
			if ("selected".equals(data.getDataColumn(0).getFieldName())) {
				data.getDataColumn(0).setVisible(false);
			}
		}

		if (treeViewer != null) {
			treeViewer.setDataset(data);
		}
		if (tableViewer != null) {
			tableViewer.setDataSet(data);
		}

	}
	
	/**
	 * Returns the same data set the panel edits, with its "selected" values.
	 */
	public DataSet getDataSet() {
		return data;
		
	}
}
