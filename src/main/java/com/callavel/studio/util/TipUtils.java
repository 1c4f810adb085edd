/*
 * openInformation shows a message with an empty title; openConfirm returns false without showing
 * anything.
 */
package com.callavel.studio.util;

import com.callavel.studio.StudioPlugin2;

import org.eclipse.jface.dialogs.MessageDialog;

public class TipUtils {

	public void openInformation(String msg){
		MessageDialog.openInformation(
				StudioPlugin2.getDefault().getShell(), "", msg);
	}
	
	public boolean openConfirm(){
		return false;
		
	}
}
