package com.callavel.studio.ui.editors.xui;

public interface IPropertyDialogPageContainer {

	/**
	 * Update the buttons for the page container.
	 */
	void updateButtons();

	/**
	 * Updates the message shown in the message line.
	 */
	void updateMessage();

	/**
	 * Update the title bar.
	 */
	void updateTitle();
}
