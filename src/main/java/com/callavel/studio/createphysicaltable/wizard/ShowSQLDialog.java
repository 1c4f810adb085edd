/*
 * A JFace dialog that shows a given SQL string in a read-only KSQLTextArea, with a single OK
 * button. The text is passed to the constructor and stored, then placed in the text area when the
 * dialog area is built.
 */
package com.callavel.studio.createphysicaltable.wizard;

import com.callavel.studio.ui.commonpanel.kql.KSQLTextArea;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 显示建表语句的对话框
 * 
 */
public class ShowSQLDialog extends Dialog {
	private KSQLTextArea sqlTextArea;
	private String sql = null;

	/**
	 * Create the dialog
	 * 
	 * @param parentShell
	 */
	public ShowSQLDialog(Shell parentShell, String sql) {
		super(parentShell);
		this.sql = sql;
		// RESIZE and MAX are added to the default shell style so that the user can enlarge the
		// dialog to read long statements.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	/**
	 * Create contents of the dialog
	 * 
	 * @param parent
	 */
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// FillLayout lets the single text area take the whole dialog area and grow with it when
		// the dialog is resized.
		container.setLayout(new FillLayout());
		sqlTextArea = new KSQLTextArea(container, SWT.BORDER | SWT.READ_ONLY);

		sqlTextArea.setFont(SWTResourceManager.getFont("Arial", 10, SWT.NORMAL));
		sqlTextArea.setText(sql);
		return container;
	}

	/**
	 * Create contents of the button bar
	 * 
	 * @param parent
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the only button and is the default button, so pressing Enter closes the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);

	}

	/**
	 * Return the initial size of the dialog
	 */
	protected Point getInitialSize() {
		// The dialog opens at a fixed 600 by 350 pixels, whatever the length of the SQL.
		return new Point(600, 350);
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("查看建表语句");
	}

}
