/*
 * A resizable JFace dialog for editing one string value, with a read-only sample shown beneath the
 * editor. Callers set the value, optional type and sample before opening, because createDialogArea
 * reads them when it builds the widgets. Each edit copies the editor text back into the value
 * field. OK trims that value and checks it against the type. On a failed check an error box
 * appears and the dialog stays open.
 */
package com.callavel.studio.ui.dialog;

import com.ibm.icu.text.SimpleDateFormat;
import com.callavel.studio.StudioPlugin2;
import com.swtdesigner.SWTResourceManager;

import java.text.ParseException;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import swing2swt.layout.BorderLayout;

public class StyleTextDialog extends Dialog {
	/**
	 * editor holds the text being edited; sampleView shows demoValue and cannot be edited.
	 */
	private StyledText editor, sampleView;
	/**
	 * Null until setInitialSize is called, in which case getInitialSize falls back to 600 by 475.
	 */
	private Point initialSize;
	private String title = "编辑";
	private String value;
	private String demoValue = "无";
	/**
	 * Null type skips all checks in okPressed.
	 */
	private String type;

	public StyleTextDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public void okPressed() {
		// 加上输入值合法性检查
		String value = this.getValue();
		// A null or empty value, or no type, closes the dialog at once without any check.
		if (value != null && !value.equals("") && type != null) {
			// The type is lowercased in place, so "Integer" matches "integer" here and in every
			// later branch.
			type = type.toLowerCase();
			if (type.toLowerCase().equals("integer")) {
				try {
					// getValue has already trimmed the text, so " 42 " passes while "12a" throws
					// and keeps the dialog open.
					Integer.parseInt(value);
				} catch (Exception e) {
					showError("输入值非法," + e.getMessage() + ",只能为：" + type + "类型！");
					return;
				}
			} else if (type.toLowerCase().equals("double")) {
				try {
					Double.parseDouble(value);
				} catch (Exception e) {
					showError("输入值非法," + e.getMessage() + ",只能为：" + type + "类型！");
					return;
				}
			} else if (type.toLowerCase().equals("boolean")) {
				// The comparison is case-sensitive, so "True" is rejected.
				if (!value.equals("true") && !value.equals("false")) {
					showError("输入值非法,布尔类型值只能为true或者false");
					return;
				}
			} else if (type.equals("xml") || type.equals("map") || type.equals("list")) {
				try {
					DocumentHelper.parseText(value);
				} catch (DocumentException e) {
					showError("输入值解析出错:" + e.getMessage());
					return;
				}
			} else if (type.equals("time")) {
				try {
					new SimpleDateFormat("HH:mm:ss").parse(value);
				} catch (ParseException e) {
					showError("输入值非法,时间类型格式只能为：HH:mm:ss");
					return;
				}
			}
		}
		// Reached only when no check failed; types other than those listed are never checked.
		super.okPressed();
	}

	// 错误信息提示
	private void showError(String message) {
		MessageBox errorMsg = new MessageBox(StudioPlugin2.getShell());
		errorMsg.setText("错误");
		errorMsg.setMessage(message);
		errorMsg.open();
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new BorderLayout(0, 0));
		editor = new StyledText(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		editor.setFont(SWTResourceManager.getFont("", 11, SWT.NORMAL));
		// A null value shows an empty editor instead of failing.
		editor.setText(this.value == null ? "" : this.value); // 加载内容
		editor.setLayoutData(BorderLayout.CENTER);

		sampleView = new StyledText(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		sampleView.setFont(SWTResourceManager.getFont("", 11, SWT.NORMAL));
		sampleView.setText("样例：\n" + this.demoValue);
		sampleView.setEditable(false);
		// Matching the shell background makes the sample read as a label rather than an input.
		sampleView.setBackground(container.getShell().getBackground());
		sampleView.setLayoutData(BorderLayout.SOUTH);

		// 编辑后实时同步数据
		this.editor.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// Copying on every edit keeps value current, so getValue still works after the
				// dialog closes.
				value = editor.getText();
			}
		});
		return container;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setDemoValue(String value) {
		this.demoValue = value;
	}

	/**
	 * Only this overload sets type; the one-argument setValue leaves the earlier type in place.
	 */
	public void setValue(String value, String proType) {
		this.value = value;
		this.type = proType;// 数据类型
	}

	public String getValue() {
		if (this.value != null) {
			// Trimming overwrites the stored field, so later reads also see the trimmed text.
			this.value = this.value.trim();
		}
		return this.value;
	}

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		if (initialSize != null)
			return initialSize;
		else
			return new Point(600, 475);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
	}

	public void setInitialSize(int x, int y) {
		this.initialSize = new Point(x, y);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
