/*
 * Contract for a dialog that edits a PropertyData's string value; open returns an int.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import com.callavel.studio.ui.editors.xui.PropertyData;

public interface IPropertyCellEditorDlg {
	PropertyData getPropData();

	void setPropData(PropertyData propData);

	void setValue(String value);

	String getValue();

	int open();
}
