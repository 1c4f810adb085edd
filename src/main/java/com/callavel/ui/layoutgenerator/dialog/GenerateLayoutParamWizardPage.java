/*
 * Wizard page that asks how many components go side by side in each row, keeping the answer in one
 * text field that starts at "2". getColumnSize turns it into an int for the wizard.
 */
package com.callavel.ui.layoutgenerator.dialog;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class GenerateLayoutParamWizardPage extends WizardPage {
	
	/** 水平排列的组件个数 */
	private Text countText;
	
	public GenerateLayoutParamWizardPage() {
		super("SetLayoutParam");
		this.setTitle("参数设置");
		this.setDescription("请根据业务需求设置下面的参数");
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayout(new GridLayout());

		// 分栏
		Label text_group = new Label(container, SWT.NULL);
		text_group.setText("请输入组件水平排列的个数：");
		countText = new Text(container, SWT.BORDER);
		countText.setText("2");
		countText.setRegion(null);
		countText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		countText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				countText.selectAll();
			}

			// Any text that is not all digits, such as "" or "3a", resets to "2". The check only
			// looks at characters, so "0" is kept.
			public void focusLost(FocusEvent e) {
				if(!countText.getText().matches("\\d+")){
					countText.setText("2");
				}
			}});
		
		setControl(container);
	}

	/**
	 * Parses the live widget text, so it must be called while the page's controls exist, such as
	 * from the dialog's finishPressed. A digit string beyond int range throws
	 * NumberFormatException.
	 */
	public int getColumnSize(){
		return Integer.valueOf(countText.getText());
	}
	
}
