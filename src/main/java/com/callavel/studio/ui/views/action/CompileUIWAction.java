/*
 * Runs the same external compile as its parent but passes compile type "w", with its own label,
 * Ctrl+W accelerator and command id.
 */
package com.callavel.studio.ui.views.action;

import com.callavel.studio.ui.views.ResourceExplorerPart;

import org.eclipse.swt.SWT;

/**
 * ui模型编译
 * 
 */
public class CompileUIWAction extends CompileUIModelAction {
	public static String label = "模型编译";

	public CompileUIWAction(ResourceExplorerPart explorerPart) {
		super(label);
		super.setAccelerator(SWT.CTRL | 'W');
		super.setActionDefinitionId("x5.xui.window.compile.command");
		// The label-only parent constructor skips setting the part, so it is set here.
		setResourceExplorerPart(explorerPart);
	}

	@Override
	protected String getCompileType() {
		return "w";
	}

	@Override
	protected String getLabel(){
		return label;
	}
}
