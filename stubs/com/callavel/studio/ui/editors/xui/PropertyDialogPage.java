/*
 * Stand-in for the runtime's default property dialog page com.callavel.studio.ui.editors.xui.PropertyDialogPage (a
 * class of the UI components, UI2/system/components/designerCommon/classes, not in this project), which
 * PropertyEditorDlg shows for a property whose config names no page of its own: the property's value in a text field;
 * what the user writes there is returned to the property.
 */
package com.callavel.studio.ui.editors.xui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PropertyDialogPage extends Composite implements IPropertyDialogPage {

	private Label label;
	private Text text;

	public PropertyDialogPage(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(1, false));
		label = new Label(this, SWT.NONE);
		text = new Text(this, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	public Object getReturnValue() {
		return text.getText();
	}

	public String isValid() {
		return null;
	}

	public void setReturnValueStrategy(IPropertyValueStrategy strategy) {
	}

	public void setPropertyItem(PropertyItem pi) {
		label.setText(pi.getText() == null ? pi.getName() : pi.getText());
		text.setText(pi.getValue() == null ? "" : pi.getValue());
	}
}
