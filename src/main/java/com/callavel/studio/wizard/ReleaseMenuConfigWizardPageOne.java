/*
 * A wizard page that asks for the name of a module's function tree file. createControl reads the
 * module name from ReleaseMenuConfigWizard, works out the module's first-level folder and that
 * folder's config directory, and proposes the folder name as the file name. validate runs on every
 * edit and sets both the error message and whether the page is complete. getFileName joins the
 * config directory with the entered name, so it only gives a useful path after createControl has
 * run.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.util.StudioConfig;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 发布功能菜单：功能树文件设置页。
 * 功能树文件放在模块(第一级目录)的config目录下，形如 /demo/config/demo.function.xml
 */
public class ReleaseMenuConfigWizardPageOne extends WizardPage {
	// 文件所在的根目录（磁盘路径），默认BIZ目录，UI项目时为UI目录
	private String srcPath = StudioConfig.getBIZPath();
	private Text moduleText;
	private Text nameText;
	private String configPath = "";

	public ReleaseMenuConfigWizardPageOne() {
		super("功能树文件");
		setTitle("功能树文件");
		setDescription("为模块生成功能树配置文件(function.xml)。");
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);

		String moduleName = ((ReleaseMenuConfigWizard) getWizard()).getModuleName();
		// 模块的第一级目录，如 /demo/order 为 /demo
		int index = moduleName.indexOf("/", 1);
		// The search starts at 1 to skip the leading slash: "/demo/order" gives index 5 and
		// project "/demo", while "/demo" has no second slash and is used whole.
		String project = index == -1 ? moduleName : moduleName.substring(0, index);
		configPath = project + "/config/";

		new Label(container, SWT.NULL).setText("模块:");
		moduleText = new Text(container, SWT.BORDER);
		moduleText.setEditable(false);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		moduleText.setLayoutData(gd);
		moduleText.setText(moduleName);

		new Label(container, SWT.NULL).setText("名称:");
		nameText = new Text(container, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		nameText.setLayoutData(gd);
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		// substring(1) drops the leading slash, so "/demo" proposes "demo"; the text is then
		// selected so that typing replaces it.
		nameText.setText(project.substring(1));
		nameText.setFocus();
		nameText.selectAll();
		validate();
		setControl(container);
	}

	private void validate() {
		String name = nameText.getText().trim();
		if (name.length() == 0) {
			updateStatus("文件名称是空的。");
			return;
		}
		if (name.replace('\\', '/').indexOf('/') != -1) {
			updateStatus("File name must be valid");
			return;
		}
		int dotLoc = name.indexOf('.');
		// Only the text after the first dot is checked: "demo.function.xml" passes, "demo.xml"
		// fails, and a name with no dot is accepted as it is.
		if (dotLoc != -1 && !name.substring(dotLoc + 1).equals("function.xml")) {
			updateStatus("文件的扩展名应该是 \"function.xml\"");
			return;
		}
		updateStatus(null);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// A null message clears the error, and it is the only case that marks the page complete.
		setPageComplete(message == null);
	}

	/**
	 * 相对于srcPath的文件路径，如 /demo/config/demo
	 */
	public String getFileName() {
		// The config directory already ends with a slash, so the entered name is appended
		// directly.
		return configPath + nameText.getText().trim();
	}
}
