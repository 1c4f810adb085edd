/*
 * A read-only JFace dialog that shows where a relation is defined: its name, its defining module
 * and its defining file. Each value is a label followed by a bordered, non-editable text field in
 * a two-column grid. The four-argument constructor stores the values, and createDialogArea copies
 * them into the widgets when the dialog builds its contents. Only an OK button is offered. The
 * width is fixed at 400 and the height follows the content.
 */
package com.callavel.studio.ui.editors.ontology;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RelationDefinedDialog extends Dialog {

	private String relationName;
	private String moduleName;
	private String fileName;

	public RelationDefinedDialog(Shell shell, String relationName, String moduleName, String fileName) {
		super(shell);
		this.relationName = relationName;
		this.moduleName = moduleName;
		this.fileName = fileName;
	}

	/**
	 * This constructor leaves all three values null, and createDialogArea passes them to setText
	 * unchanged.
	 */
	protected RelationDefinedDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Two columns let each label and its text share a row.
		GridLayout layout = (GridLayout) container.getLayout();
		layout.numColumns = 2;

		Label lblEntityName =  new Label(container, SWT.NONE);
		lblEntityName.setText("关系名称：");
		
		Text relationNameText = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		// The text fields grab spare horizontal space and stretch across the remaining width.
		relationNameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		relationNameText.setText(this.relationName);

		Label lblModule =  new Label(container, SWT.NONE);
		lblModule.setText("定义模块：");
		
		Text moduleText = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		moduleText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		moduleText.setText(this.moduleName);
		
		Label lblFile =  new Label(container, SWT.NONE);
		lblFile.setText("定义文件：");

		Text fileText = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		fileText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		fileText.setText(this.fileName);
		
		return container;
	}

	// 覆盖，以设置窗体标题
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("关系定义");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the only button and the default button, so there is no cancel path.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	@Override
	protected Point getInitialSize() {
		int width = 400;
		// Passing -1 (SWT.DEFAULT) for both hints gives the preferred height of the laid-out
		// content.
		int height = getShell().computeSize(-1, -1).y;
		return new Point(width, height);
	}

}
