/*
 * Wizard for function.xml menu files, with one generated page and an empty root element as the
 * starting content.
 */
package com.callavel.studio.wizard;

/**
 * 新建功能树文件（*.function.xml）向导，在UI模块的config目录下创建。
 */
public class NewMenuConfigFileWizard extends NewModelFileWizard {
	public static final String MENU_CONFIG = "function.xml";

	public NewMenuConfigFileWizard() {
		super("功能树", MENU_CONFIG, MENU_CONFIG);
	}

	public void addPages() {
		addPage(createPage("创建一个新的功能树文件。", "new_function"));
	}

	/**
	 * 初始内容：空的根节点，菜单项(item)由功能树编辑器添加
	 */
	protected String getContents() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root></root>";
	}
}
