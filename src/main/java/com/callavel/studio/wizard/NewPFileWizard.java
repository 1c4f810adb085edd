/*
 * A wizard that creates an empty .p file from a single name-and-location page; getContainerName
 * and getFileName read that page, so addPages must run before either getter.
 */
package com.callavel.studio.wizard;

/**
 * 新建P文件（*.p，P元数据）向导
 */
public class NewPFileWizard extends NewModelFileWizard {
	private NewFilelWizardPage page;

	public NewPFileWizard() {
		super("P", ".p", "p");
	}

	public void addPages() {
		page = new NewFilelWizardPage(selection);
		page.setTitle("P文件");
		page.setDescription("创建一个新的P文件。");
		addPage(page);
	}

	protected String getContainerName() {
		return page.getContainerName();
	}

	protected String getFileName() {
		return page.getFileName();
	}

	protected String getContents() {
		// A new P file starts with no content.
		return "";
	}
}
