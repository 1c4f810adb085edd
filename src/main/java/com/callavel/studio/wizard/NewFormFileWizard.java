/*
 * Wizard for .w form files. It passes its name and extensions to NewModelFileWizard, adds one page
 * made by createPage, and supplies a starter XHTML document.
 */
package com.callavel.studio.wizard;

/**
 * 新建FORM文件（*.w）向导，在UI目录下创建一个空的window页面。
 */
public class NewFormFileWizard extends NewModelFileWizard {
	public static final String FORM_EXT = "w";

	public NewFormFileWizard() {
		super("FORM", "." + FORM_EXT, FORM_EXT);
		setWindowTitle("新建FORM文件");
	}

	public void addPages() {
		addPage(createPage("创建一个新的FORM(.w)文件。", "new_form"));
	}

	/**
	 * 初始内容：只有window根节点的空页面
	 */
	protected String getContents() {
		// The root div's xid "window" and its component attribute make the file an empty window
		// page.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<div xmlns=\"http://www.w3.org/1999/xhtml\" xid=\"window\" component=\"$UI/system/components/callavel/window/window\">\n"
				+ "</div>";
	}
}
