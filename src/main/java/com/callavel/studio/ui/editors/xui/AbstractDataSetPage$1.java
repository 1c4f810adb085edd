/*
 * Responds to a selection on the data set page. When the page allows multiple selection, it marks
 * records as selected, refreshes whichever of the tree and table viewers exist, and then always
 * calls the page's mouse-down handling.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.TreeDataHandler;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AbstractDataSetPage$1 extends SelectionAdapter {
	AbstractDataSetPage$1(AbstractDataSetPage dataSetPage) {
		this.page = dataSetPage;
	}

	public void widgetSelected(SelectionEvent e) {
			if (this.page.multiSelect){
				List<DataRecord> data = this.page.dataSet.getData();
				this.page.handleSelectedData(new TreeDataHandler() {
					public void excute(DataRecord record) {
						// If the filter text is blank or only whitespace, every record is marked;
						// otherwise only records whose isMatch is true are marked.
						if (!"".equals(page.filterComposite.getFilterText().trim())) {
							if (record.isMatch()) {
								record.setValue("selected", true);
							}
						} else {
							record.setValue("selected", true);
						}							}
				}, data);
				if (this.page.treeViewer != null) {
					this.page.treeViewer.refresh();
				}
				if (this.page.tableViewer != null) {
					this.page.tableViewer.refresh();
				}
			}
			this.page.mouseDownHandler();
	}
	
	final AbstractDataSetPage page;
}
