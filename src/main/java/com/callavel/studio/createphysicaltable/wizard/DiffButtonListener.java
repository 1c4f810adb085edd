/*
 * Handles diff button clicks: when the button is selected, it schedules a difference-computing job
 * and waits on the page; unless an error was flagged or no row is selected, it then rebuilds the
 * table list and restores the selection and its details.
 */
package com.callavel.studio.createphysicaltable.wizard;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.ui.progress.UIJob;

class DiffButtonListener extends SelectionAdapter {
	final TableDetailPage page;

	DiffButtonListener(TableDetailPage page) {
		this.page = page;
	}

	public void widgetSelected(SelectionEvent e) {
		try {
			// Reset so that a failure from an earlier click does not end this one early.
			page.hasError = false;
			if (page.diffButton.getSelection()) {
				UIJob job = new BuildXmlJob(this, "buildXmlForDatabaseInfo");
				// Compute the differences in a UI job
				job.schedule();
			}
			// Now wait on the job
			page.waitForComparison();
			if (page.hasError) {
				return;
			}
			int selI = page.getSelectedIndex();
			if (selI == -1) {
				return;
			}
			page.refreshTableList();
			page.tableList.setSelection(selI);
			page.fillDetails(selI);
		} catch (Exception ex) {
			ex.printStackTrace();
			MessageDialog.openError(page.getShell(), "错误", ex.getMessage() + "");
		}
	}
}
