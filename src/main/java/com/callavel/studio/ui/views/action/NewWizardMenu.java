/*
 * Workbench NewWizardMenu subclass that adds no behaviour and only passes the window on.
 */
package com.callavel.studio.ui.views.action;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * 资源管理器右键的"新建"子菜单：当前透视图的新建向导快捷项和"其它..."
 */
public class NewWizardMenu extends org.eclipse.ui.actions.NewWizardMenu {

	public NewWizardMenu(IWorkbenchWindow window) {
		super(window);
	}
}
