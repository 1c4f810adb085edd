/*
 * Shows a DataSet as a table or a tree filling the centre of a BorderLayout, with no filter box,
 * toolbar or dialog link. The xStyle flags are OR'ed into the viewer style. The constructor
 * without xStyle leaves them at 0. As in CommonSelectorComposite, only one viewer is built, and
 * setDataSet hands the data to it.
 */
package com.callavel.studio.ui.commonpanel;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;

import swing2swt.layout.BorderLayout;

public class CommonSelectorComposite2 extends Composite {

	private DataSet dataSet;
	private DataSetTableViewer tableViewer;
	private DataSetTreeViewer treeViewer;
	private boolean multiSelect = false;
	private boolean treeMode = false;
	private boolean showHeader = false;
	/**
	 * Extra SWT style bits for the viewer; the constructors that take xStyle set it before
	 * createContentArea reads it.
	 */
	private int style ;


	/**
	 * Valid only in table mode, since tableViewer is null when the tree is shown.
	 */
	public void refreshTableView() {
		tableViewer.refresh(true);
	}

	public CommonSelectorComposite2(Composite parent, int style, boolean multiSelect, boolean showTree,
			boolean isVisibleSelected, boolean showHeader) {
		super(parent, style);
		this.multiSelect = multiSelect;
		this.treeMode = showTree;
		this.showHeader = showHeader;
		createContentArea();
	}
	public CommonSelectorComposite2(Composite parent, int style, boolean multiSelect, boolean showTree,
			boolean showHeader, int xStyle) {
		super(parent, style);
		this.multiSelect = multiSelect;
		this.treeMode = showTree;
		this.showHeader = showHeader;
		this.style = xStyle;
		createContentArea();
	}
	public CommonSelectorComposite2(Composite parent, int style, boolean multiSelect, boolean showTree,
			boolean isVisibleSelected, boolean showHeader, int xStyle) {
		super(parent, style);
		this.multiSelect = multiSelect;
		this.treeMode = showTree;
		this.showHeader = showHeader;
		this.style = xStyle;
		createContentArea();
	}


	protected void createContentArea() {
		BorderLayout layout = new BorderLayout(0, 0);
		this.setLayout(layout);
		if (!treeMode) {
			// showHeader applies only to the tree; the table's header is not made visible here.
			tableViewer = new DataSetTableViewer(this, SWT.BORDER | style);
			Table table = tableViewer.getTable();
			table.setLayoutData(BorderLayout.CENTER);
			table.setLinesVisible(true);
			if (tableViewer.getTable().getItemCount() > 0) {
				tableViewer.getTable().setFocus();
				tableViewer.getTable().select(0);
				tableViewer.updateSelectionData();
			}
			treeViewer = null;
		} else {
			// This local style shadows the field, combining border and full selection with the
			// extra flags.
			int style = SWT.BORDER | SWT.FULL_SELECTION | this.style;
			treeViewer = new DataSetTreeViewer(this, style);
			treeViewer.getTree().setLayoutData(BorderLayout.CENTER);
			treeViewer.getTree().setLinesVisible(true);
			if (showHeader)
				treeViewer.getTree().setHeaderVisible(true);
			treeViewer.getTree().addMouseListener(new MouseAdapter() {

				@Override
				public void mouseDoubleClick(MouseEvent e) {
					if (treeViewer.getTree().getSelectionCount() > 0) {
						TreeItem item = treeViewer.getTree().getSelection()[0];
						if (item.getExpanded())
							item.setExpanded(false);
						else
							treeViewer.expandToLevel(treeViewer.getTree().getSelection()[0].getData(), 1);
					}
				}

			});
			tableViewer = null;
		}
	}

	/**
	 * selected is split on commas with no trimming; each top-level record whose "name" equals a
	 * part is set selected. Nothing changes in single-select mode or for null or empty input.
	 */
	public void initSelectedData(String selected) {
		int n = 0;
		if (multiSelect) {
			if (!"".equals(selected) && selected != null) {
				List<DataRecord> records = dataSet.getDataRecords();
				for (DataRecord record : records) {
					if (Arrays.asList(selected.split(",")).contains(record.getString("name"))) {
						record.setValue("selected", true);
						n++;
					}
				}
			}
		}
	}

	public void setDataSet(DataSet dataSet) {
		this.dataSet = dataSet;
		// In single-select mode the data set needs at least one column, since column 0 is read
		// with no size check.
		if (!multiSelect && "selected".equals(this.dataSet.getDataColumn(0).getFieldName())) {
			this.dataSet.getDataColumn(0).setVisible(false);
		}
		if (treeViewer != null)
			treeViewer.setDataset(this.dataSet);
		if (tableViewer != null)
			tableViewer.setDataSet(this.dataSet);
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	public DataSetTableViewer getTableViewer() {
		return tableViewer;
	}
}
