/*
 * Shows an information dialog with the given title and message over the plugin's shell.
 */
package com.callavel.studio.util;

import com.callavel.studio.StudioPlugin2;

import org.eclipse.jface.dialogs.MessageDialog;

public class TipDialogUtil {
	public static void openInformation(String title,String msg){
		MessageDialog.openInformation(StudioPlugin2.getShell(), title, msg);
	}
}
