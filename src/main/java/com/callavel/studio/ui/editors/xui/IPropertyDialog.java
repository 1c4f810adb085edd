/*
 * Property dialog page that can also be shown by calling open.
 */
package com.callavel.studio.ui.editors.xui;

public interface IPropertyDialog extends IPropertyDialogPage {
	public void open();
}
