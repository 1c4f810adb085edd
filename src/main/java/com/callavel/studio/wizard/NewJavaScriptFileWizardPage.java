/*
 * Configures the J file wizard page for JavaScript files with a title, description, image key and
 * the "js" extension.
 */
package com.callavel.studio.wizard;

import org.eclipse.jface.viewers.ISelection;

/**
 * 新建JavaScript文件向导页：与J文件的页面相同
 */
public class NewJavaScriptFileWizardPage extends NewJFileWizardPage {

	public NewJavaScriptFileWizardPage(ISelection selection) {
		super(selection, "JavaScript文件", "创建一个新的JavaScript文件。", "new_js", "js");
	}
}
