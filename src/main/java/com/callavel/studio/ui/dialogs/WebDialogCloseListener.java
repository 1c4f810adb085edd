/*
 * Callback invoked by WebDialog.close after the window has closed.
 */
package com.callavel.studio.ui.dialogs;

/**
 * 对话框关闭的监听接口<br/>
 * 
 *
 */
public interface WebDialogCloseListener {
	
	public void closed();
}
