/*
 * Shows a bordered text field with a "..." button on its east side, and subclasses supply
 * openDialog to fill the field. init must run after construction and before getText, because it
 * creates both widgets.
 */
package com.callavel.studio.ui.exjface;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import swing2swt.layout.BorderLayout;

public abstract class TextButton extends Composite {
	
	public static final String INIT_VALUE = "initValue";
	private Text text;
	private Button button;

	public TextButton(Composite parent, int style) {
		super(parent, style);
		setLayout(new BorderLayout(0, 0));
	}

	/**
	 * Only the INIT_VALUE entry is read, and a missing or null value leaves the field empty.
	 */
	public void init(Map params) {
		text = new Text(this, SWT.BORDER);
		
		String initValue = (String)params.get(INIT_VALUE);
		text.setText(initValue == null ? "" : initValue);
		text.setVisible(true);
		text.setFocus();

		button = new Button(this, SWT.NONE);
		button.setLayoutData("East");
		button.setText("...");

		attachButtonListener();
	}

	private void attachButtonListener() {
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Object ret = openDialog();
				// A null result, such as a cancelled dialog, keeps the current text.
				if (ret != null) {
					text.setText(ret.toString());
				}
				// Focus returns to the field whether or not the text changed.
				text.forceFocus();
			}
		});
	}

	/**
	 * 子类重写此方法打开所要的对话框，并返回值，<br>
	 * 实现中可以缓存在类变量中，调用getText()方法，转换为所需要的类
	 */
	public abstract Object openDialog();

	public String getText() {
		return text.getText();
	}

}
