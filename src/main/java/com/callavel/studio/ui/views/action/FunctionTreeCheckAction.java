/*
 * Action labelled as a function tree check whose run and showCheckResult have empty bodies, with a
 * public static IS_END flag not read in this class.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.views.ResourceExplorerPart;

import org.eclipse.jface.action.Action;

/**
 * 功能树检查
 */
public class FunctionTreeCheckAction extends Action {

	public static boolean IS_END = false;

	public FunctionTreeCheckAction(ResourceExplorerPart part) {
		super("功能树检查");
	}

	public void run() {
	}

	public static void showCheckResult() {
	}

}
