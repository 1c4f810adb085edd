/*
 * Contract for a property-grid cell editor: it holds a value, its PropertyItem and owning panel,
 * exposes its text control, and accepts read-only, enabled and data-type settings.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import com.callavel.studio.ui.editors.xui.BasePropertyEditorPanel;
import com.callavel.studio.ui.editors.xui.PropertyItem;

import org.eclipse.swt.widgets.Control;

public interface IPropertyCellEditor {
	void setValue(String value);

	Control getTextControl();

	BasePropertyEditorPanel getEditorPanel();

	PropertyItem getPropData();

	void setPropData(PropertyItem propData);

	void setEditorPanel(BasePropertyEditorPanel editorPanel);

	void setReadOnly(boolean readOnly);

	void setEnabled(boolean enabled);

	void setDataType(String dataType);
}
