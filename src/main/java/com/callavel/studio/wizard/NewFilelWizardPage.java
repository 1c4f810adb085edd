package com.callavel.studio.wizard;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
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
 * 新建文件向导页：选中的目录和文件名称
 */
public class NewFilelWizardPage extends WizardPage {
	private Text pathText;
	private Text nameText;
	private ISelection selection;
	private String defaultName = "new_file";
	private String extension;

	public NewFilelWizardPage(ISelection selection) {
		super("新建文件");
		setTitle("新建文件");
		setDescription("创建一个新的文件。");
		this.selection = selection;
	}

	/**
	 * @param extension 文件名带扩展名时应为的扩展名
	 */
	public NewFilelWizardPage(ISelection selection, String title, String description, String defaultName, String extension) {
		super(title);
		setTitle(title);
		setDescription(description);
		this.selection = selection;
		this.defaultName = defaultName;
		this.extension = extension;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setFont(parent.getFont());
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		pathText = createField(container, "路径:");
		pathText.setEditable(false);
		nameText = createField(container, "名称:");
		initFields();
		validateInput();
		setControl(container);
	}

	private Text createField(Composite container, String labelText) {
		Composite row = new Composite(container, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		row.setLayout(layout);
		row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label label = new Label(row, SWT.NULL);
		label.setText(labelText);
		label.setFont(container.getFont());
		Text text = new Text(row, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		text.setLayoutData(gd);
		text.setFont(container.getFont());
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});
		return text;
	}

	private void initFields() {
		if (selection != null && !selection.isEmpty()
				&& selection instanceof IStructuredSelection) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj instanceof IResource) {
				IContainer container;
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource) obj).getParent();
				pathText.setText(container.getFullPath().toString());
			}
		}
		nameText.setText(defaultName);
		nameText.setFocus();
		nameText.selectAll();
	}

	private void validateInput() {
		IResource container = ResourcesPlugin.getWorkspace().getRoot()
				.findMember(new Path(getContainerName()));
		String fileName = getFileName();
		if (getContainerName().length() == 0) {
			reportProblem("选择相应的模块");
			return;
		}
		if (container == null
				|| (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
			reportProblem("选择相应的模块!");
			return;
		}
		if (!container.isAccessible()) {
			reportProblem("该模块中没有相应的访问权限!");
			return;
		}
		if (fileName.length() == 0) {
			reportProblem("文件名称是空的。");
			return;
		}
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			reportProblem("File name must be valid");
			return;
		}
		int dotLoc = fileName.indexOf('.');
		if (extension != null && dotLoc != -1 && !fileName.substring(dotLoc + 1).equalsIgnoreCase(extension)) {
			reportProblem("文件的扩展名应该是 \"" + extension + "\"");
			return;
		}
		reportProblem(null);
	}

	private void reportProblem(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	public String getContainerName() {
		return pathText.getText();
	}

	public String getFileName() {
		return nameText.getText();
	}
}
