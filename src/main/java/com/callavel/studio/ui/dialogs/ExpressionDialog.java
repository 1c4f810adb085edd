/*
 * Dialog around one ExpressionComposite: the starting expression and module path reach the
 * composite when the dialog area is built. On OK the composite's value is stored in returnData
 * before the widgets are disposed, so getReturnData stays null until OK is pressed, including
 * after Cancel.
 */
package com.callavel.studio.ui.dialogs;

import com.callavel.studio.ui.commonpanel.ExpressionComposite;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import swing2swt.layout.BorderLayout;

/**
 * 表达式编辑对话框：编辑一个表达式，确定后由getReturnData取得编辑后的表达式
 */
public class ExpressionDialog extends Dialog {
	private ExpressionComposite expressionComposite;
	private String expression;
	private String modelPath;
	private Object returnData;

	/**
	 * @param parentShell 父窗口
	 * @param expression 初始表达式
	 * @param modelPath 所在模块(取函数、概念等)
	 */
	public ExpressionDialog(Shell parentShell, String expression, String modelPath) {
		super(parentShell);
		this.expression = expression;
		this.modelPath = modelPath;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// 表达式面板把它的内容放在父容器的CENTER区域
		Composite area = new Composite(container, SWT.NONE);
		area.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The composite sits in a BorderLayout inside a holder that fills the grid, so it grows
		// with the resizable dialog.
		area.setLayout(new BorderLayout(0, 0));
		// An empty string is passed as the third argument, and the expression is set only after
		// construction.
		expressionComposite = new ExpressionComposite(area, SWT.NONE, "", modelPath);
		expressionComposite.setExpression(expression);
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed closes the dialog and disposes the composite.
		returnData = expressionComposite.getExpressionValue();
		super.okPressed();
	}

	/**
	 * 编辑后的表达式(确定后才有值)
	 */
	public Object getReturnData() {
		return returnData;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("表达式编辑器");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(790, 590);
	}

	@Override
	protected int getShellStyle() {
		// Overridden rather than calling setShellStyle, so maximize and resize are added each time
		// the style is queried.
		return super.getShellStyle() | SWT.MAX | SWT.RESIZE;
	}
}
