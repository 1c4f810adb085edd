/*
 * Wizard for .fn.m files. It uses its own NewFunctionFileWizardPage instead of createPage and
 * hands that page's container and file name back to NewModelFileWizard.
 */
package com.callavel.studio.wizard;

/**
 * 新建Fn文件（*.fn.m）向导，在logic/fn目录下创建。
 */
public class NewFunctionFileWizard extends NewModelFileWizard {
	public static final String FN_EXT = "fn.m";

	private NewFunctionFileWizardPage page;

	public NewFunctionFileWizard() {
		super("Fn", FN_EXT, FN_EXT);
	}

	public void addPages() {
		page = new NewFunctionFileWizardPage(selection);
		addPage(page);
	}

	/**
	 * page is set in addPages, so these getters work only after the pages have been added.
	 */
	protected String getContainerName() {
		return page.getContainerName();
	}

	protected String getFileName() {
		return page.getFileName();
	}

	protected String getContents() {
		return EMPTY_MODEL;
	}
}
