/*
 * Opens the table creation wizard in a dialog, from a bean or from XML converted by BeanUtil. A
 * page-change listener does the work. Entering the detail page rebuilds the selected bean and
 * refreshes that page, and any failure is shown in a message box. Entering the result page starts
 * table creation and disables Cancel, which every other page enables again.
 */
package com.callavel.studio.createphysicaltable.wizard;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.createphysicaltable.model.CreateTablesBean;
import com.callavel.studio.createphysicaltable.util.BeanUtil;
import com.callavel.studio.util.LogUtil;

import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class CreateTableWizardDialog extends WizardDialog {

	private CreateTableWizardDialog(Shell parentShell, CreateTablesBean bean)
			throws Exception {
		super(parentShell, new CreateTableWizard(bean));
		setPageSize(650, 330);
		addPageChangedListener(new IPageChangedListener() {
			public void pageChanged(PageChangedEvent event) {
				Object obj = event.getSelectedPage();
				// Runs creation each time the result page becomes the selected page.
				if (obj instanceof ResultPage) {
					((ResultPage) obj).createTable();
					getButton(IDialogConstants.CANCEL_ID).setEnabled(false);
				} else {
					getButton(IDialogConstants.CANCEL_ID).setEnabled(true);
				}
				if (obj instanceof TableDetailPage) {
					CreateTableWizard wizard = (CreateTableWizard) CreateTableWizardDialog.this.getWizard();
					// Rebuilding on every entry means that going back and changing the chosen
					// tables is reflected in the detail page.
					wizard.buildSelectedCreateTablesBean();
					try {
						wizard.tableDetailPage.changeTableList();
					} catch (Exception e) {
						e.printStackTrace();
						MessageBox m = new MessageBox(StudioPlugin2.getShell());
						m.setText("无法获得物理数据库数据");
						String msg = e.getMessage();
						m.setMessage(msg == null ? e.toString() : msg );
						m.open();
					}
				}
			}
		});
	}

	public static void show(Shell parentShell, String xmlData,
			Map<String, String> params) throws Exception {
		CreateTablesBean bean = BeanUtil.getCreateTableInfoBeanFromXML(xmlData,
				params);
		show(parentShell, bean);
	}

	/**
	 * Any exception while building or opening the dialog is logged and shown in a message box,
	 * falling back to toString when the exception has no message.
	 */
	public static void show(Shell parentShell, CreateTablesBean bean) {
		try {
			CreateTableWizardDialog dlg = new CreateTableWizardDialog(
					parentShell, bean);
			dlg.create();
			dlg.open();
		} catch (Exception e) {
			MessageBox m = new MessageBox(parentShell);
			m.setText("异常");
			String msg = e.getMessage();
			m.setMessage(msg == null ? e.toString() : msg);
			LogUtil.error("数据库表工具:" + e.getMessage());
			m.open();
		}
	}

	protected void cancelPressed() {
		super.cancelPressed();
	}
}
