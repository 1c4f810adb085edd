/*
 * Reuses the Action file wizard page, with its own title, description and image key, for creating
 * a file of any kind.
 */
package com.callavel.studio.wizard;

import org.eclipse.jface.viewers.ISelection;

/**
 * 新建文件向导页：选中的目录和文件名称，扩展名不限（与Action文件的页面相同）
 */
public class NewFilelWizardPage extends NewActionFileWizardPage {

	public NewFilelWizardPage(ISelection selection) {
		super(selection, "新建文件", "创建一个新的文件。", "new_file", null);
	}
}
