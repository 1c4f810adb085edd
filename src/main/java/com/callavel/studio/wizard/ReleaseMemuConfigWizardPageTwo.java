/*
 * Wraps a MenuConfigComposite as a wizard page and forwards document, tree viewer and button-state
 * calls to it. The composite exists only after createControl, which also reads the module name
 * from the owning wizard, so the page must belong to a ReleaseMenuConfigWizard and the forwarding
 * methods must run after the control is built.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.ui.editors.menuCfg.MenuConfigComposite;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Document;

/**
 * UI页面
 *
 */
public class ReleaseMemuConfigWizardPageTwo extends WizardPage {
	private MenuConfigComposite menuConfig;
	
	public void setDocument(Document doc){
		this.menuConfig.setDocument(doc);
	}
	/**
	 * Create the wizard page.
	 */
	public ReleaseMemuConfigWizardPageTwo() {
		super("应用菜单配置");
		setTitle("导航菜单项配置");
		setDescription("请具体配置导航菜单项");
	}
	
	public TreeViewer getTreeViewer(){
		return this.menuConfig.getTreeViewer();
	}
	
	/**
	 * Create contents of the wizard.
	 * @param parent
	 */
	public void createControl(Composite parent) {
		menuConfig = new MenuConfigComposite(parent, SWT.NONE);
		ReleaseMenuConfigWizard wizard = (ReleaseMenuConfigWizard) getWizard();
		String moduleName = wizard.getModuleName();
		menuConfig.setModelName(moduleName);
		setControl(menuConfig);
	}
	
	public void buttonState(){
		menuConfig.buttonState();
	}

}
