/*
 * Stand-in for the runtime's style dialog com.callavel.studio.ui.editors.stylepage.CSSEditStyleDialog (a class of the
 * UI components, UI2/system/components/designerCommon/classes, not in this project), which the CSS editor's "添加"
 * opens on the CSS text: the user writes a selector and its declarations; the return value is the list
 * [selector, declarations], which the CSS editor appends to its text ("" and "" when cancelled).
 */
package com.callavel.studio.ui.editors.stylepage;

import com.callavel.studio.ui.editors.xui.IPropertyDialog;
import com.callavel.studio.ui.editors.xui.IPropertyValueStrategy;
import com.callavel.studio.ui.editors.xui.PropertyItem;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CSSEditStyleDialog implements IPropertyDialog {

	private Shell parentShell;
	private List<String> returnValue = Arrays.asList("", "");

	public CSSEditStyleDialog(Shell parentShell, String cssText) {
		this.parentShell = parentShell;
	}

	public void open() {
		new Dialog(parentShell) {
			private Text selector;
			private Text content;

			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText("添加样式");
			}

			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				area.setLayout(new GridLayout(2, false));
				new Label(area, SWT.NONE).setText("选择器：");
				selector = new Text(area, SWT.BORDER);
				selector.setText(".");
				selector.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				new Label(area, SWT.NONE).setText("样式：");
				content = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
				GridData data = new GridData(GridData.FILL_BOTH);
				data.widthHint = 360;
				data.heightHint = 120;
				content.setLayoutData(data);
				return area;
			}

			protected void okPressed() {
				returnValue = Arrays.asList(selector.getText().trim(), content.getText().trim());
				super.okPressed();
			}
		}.open();
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public String isValid() {
		return null;
	}

	public void setReturnValueStrategy(IPropertyValueStrategy strategy) {
	}

	public void setPropertyItem(PropertyItem pi) {
	}
}
