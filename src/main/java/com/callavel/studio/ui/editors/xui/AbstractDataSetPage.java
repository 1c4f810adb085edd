/*
 * Builds a property-dialog page that shows a data set as either a table or a tree, with a filter
 * box above it and, in multi-select mode, buttons that set or clear every record's "selected"
 * value. Subclasses supply the data set, the multi-select flag, the return value and an optional
 * click hook. setPropertyItem must be called first: it fetches the data set and only then builds
 * the controls, so no viewer, filter or listener exists before it. Selection state lives in each
 * record's "selected" value, which handleSelectedData walks recursively and getSelectedRecord
 * reads back.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.TreeDataHandler;
import com.callavel.studio.ui.commonpanel.TextFilterComposite;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public abstract class AbstractDataSetPage extends Composite implements IPropertyDialogPage {
	DataSet dataSet;
	TextFilterComposite filterComposite;
	private Table table;

	protected PropertyItem propertyItem;
	DataSetTableViewer tableViewer;
	DataSetTreeViewer treeViewer;
	/**
	 * Evaluated once by the field initializer while the page is constructed, so later answers from
	 * isMultiSelect are not seen.
	 */
	boolean multiSelect = isMultiSelect();
	private boolean doubleClickEnabled = true;

	public AbstractDataSetPage(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public String isValid() {
		return null;
	}

	@Override
	public void setPropertyItem(PropertyItem propertyItem) {
		this.propertyItem = propertyItem;
		// The data set must be fetched before createControls, which picks table or tree from it
		// and builds neither when it is null.
		dataSet = getDataSet();
		createControls(this);
	}

	private void createControls(Composite body) {
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		body.setLayout(gridLayout);

		Composite filterComposite2 = new Composite(body, SWT.NONE);
		GridLayout l = new GridLayout();
		l.marginWidth = 0;
		l.marginHeight = 0;
		filterComposite2.setLayout(l);
		filterComposite2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		if (multiSelect) {
			l.numColumns = 2;
			// toolbar
			ToolBar toolBar = new ToolBar(filterComposite2, SWT.FLAT | SWT.RIGHT);
			// 创建全选按钮.
			ToolItem itemSelecAll = new ToolItem(toolBar, SWT.PUSH );
			itemSelecAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (multiSelect){
						List<DataRecord> data = dataSet.getData();
						handleSelectedData(new TreeDataHandler() {
							@Override
							public void excute(DataRecord record) {
								// With non-blank filter text, only records that report a match are
								// selected and the rest keep their previous value; with filter
								// "ab", record A matching and B not, only A becomes selected.
								// Blank text selects every record.
								if (!"".equals(filterComposite.getFilterText().trim())) {
									if (record.isMatch()) {
										record.setValue("selected", true);
									}
								} else {
									record.setValue("selected", true);
								}							}
						}, data);
						if (treeViewer != null) {
							treeViewer.refresh();
						}
						if (tableViewer != null) {
							tableViewer.refresh();
						}
					}
					mouseDownHandler();
				}
			});
			itemSelecAll.setText("全 选");
			ToolItem itemDeselecAll = new ToolItem(toolBar, SWT.PUSH );
			itemDeselecAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (multiSelect) {
						List<DataRecord> data = dataSet.getData();
						handleSelectedData(new TreeDataHandler() {
							@Override
							public void excute(DataRecord record) {
								// Clearing does not consult the filter, so non-matching records
								// are cleared too.
								record.setValue("selected", false);
							}
						}, data);
						if (treeViewer != null) {
							treeViewer.refresh();
						}
						if (tableViewer != null) {
							tableViewer.refresh();
						}
					}
					mouseDownHandler();
				}
			});
			itemDeselecAll.setText("全取消");
		}
		// 过滤框
		filterComposite = new TextFilterComposite(filterComposite2, SWT.NONE, true) {
			
			@Override
			public void doFilter(String text) {
				// The text argument is ignored and the current filter text is read again; the
				// table is filtered when it exists, otherwise the tree.
				if (tableViewer != null) {
					tableViewer.filter(filterComposite.getFilterText());
				} else if (treeViewer != null) {
					treeViewer.filter(filterComposite.getFilterText());
				}
			}
		};
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		filterComposite.getText().addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Down arrow moves focus from the filter text into the viewer and selects its
				// first row; the tree is checked for items before selecting.
				if (e.keyCode == SWT.ARROW_DOWN) {
					if (treeViewer != null) {
						treeViewer.getTree().setFocus();
						if (treeViewer.getTree().getItemCount() > 0) {
							treeViewer.getTree().select(treeViewer.getTree().getItem(0));
						}
					} else if (tableViewer != null) {
						tableViewer.getTable().setFocus();
						tableViewer.getTable().select(0);
					}
				}

			}
		});
		if (dataSet != null) {
			// Display style 2 builds a flat table and any other value a tree; only one viewer is
			// created and the other field is set to null.
			if (dataSet.getDisplayStyle() == 2) {
				int style = SWT.FULL_SELECTION;
				tableViewer = new DataSetTableViewer(body, style | SWT.FULL_SELECTION |SWT.BORDER);
				table = tableViewer.getTable();
				table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				table.setLinesVisible(true);
				table.setHeaderVisible(true);
				tableViewer.setDataSet(dataSet);
				tableViewer.getTable().addKeyListener(new KeyAdapter() {
					@Override
					public void keyReleased(KeyEvent e) {
						if (e.keyCode == 'f') {// get focus of filter text
							filterComposite.setFocus();
						}
					}
				});
				// In the table the hook runs on every mouse press and also on double-click while
				// that is enabled; the tree calls it only on double-click.
				tableViewer.getTable().addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDoubleClick(MouseEvent e) {
						if (doubleClickEnabled) {
							mouseDownHandler();
						}
					}

					@Override
					public void mouseDown(MouseEvent e) {
						mouseDownHandler();
					}
				});
				treeViewer = null;
			} else {
				int visibleColCount = dataSet.getVisibleColCount();
				// Full-row selection is used only with more than one visible column: three visible
				// columns get it, one does not.
				if (visibleColCount > 1) {
					treeViewer = new DataSetTreeViewer(body, SWT.FULL_SELECTION | SWT.BORDER);
				} else {
					treeViewer = new DataSetTreeViewer(body, SWT.BORDER);
				}
				treeViewer.setDataset(dataSet);
				treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				treeViewer.getTree().addKeyListener(new KeyAdapter() {
					@Override
					public void keyReleased(KeyEvent e) {
						if (e.keyCode == 'f') {// get focus of filter text
							filterComposite.setFocus();
						}
					}
				});
				treeViewer.getTree().addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDoubleClick(MouseEvent e) {
						if (doubleClickEnabled) {
							mouseDownHandler();
						}
					}
				});
				tableViewer = null;
			}
		}
	}

	/**
	 * Visits records depth-first, each parent before its children, applying the handler at every
	 * level. Each record's child list must be non-null; an empty list ends that branch.
	 */
	public void handleSelectedData(TreeDataHandler treeDataHandler, List<DataRecord> data2) {
		for (DataRecord record : data2) {
			treeDataHandler.excute(record);
			List<?> childList = record.getChildList();
			if (!childList.isEmpty()) {
				handleSelectedData(treeDataHandler, (List<DataRecord>) childList);
			}
		}
	}

	/**
	 * Hook with no default behaviour, called after select-all, clear-all and viewer clicks;
	 * subclasses override it to react.
	 */
	protected void mouseDownHandler() {
	}

	/**
	 * The parameter, not the field, decides: the "selected" column is hidden only when false is
	 * passed and the data set has that column.
	 */
	public void hideSelectedColumn(boolean multiSelect) {
		if (!multiSelect) {
			DataColumn dataColumn = dataSet.getDataColumn("selected");
			if (dataColumn != null) {
				dataColumn.setVisible(false);
			}
		}
	}

	/**
	 * Gathers records whose "selected" value is true, in the same depth-first order, into the list
	 * the handler captures.
	 */
	public List<DataRecord> getSelectedRecord() {
		List<DataRecord> data = dataSet.getData();
		final List<DataRecord> selectedData = new ArrayList<DataRecord>();
		handleSelectedData(new TreeDataHandler() {
			@Override
			public void excute(DataRecord rd) {
				if (rd.getBoolean("selected")) {
					selectedData.add(rd);
				}
			}
		}, data);
		return selectedData;
	}

	public void setReturnValueStrategy(IPropertyValueStrategy strategyFindProperties) {

	}

	public abstract DataSet getDataSet();

	public abstract Map<String, String> getReturnValue(DataSet set);

	public abstract boolean isMultiSelect();

	@Override
	public Object getReturnValue() {
		// Passes the data set fetched in setPropertyItem, which stays null until that call.
		return getReturnValue(dataSet);
	}




}
