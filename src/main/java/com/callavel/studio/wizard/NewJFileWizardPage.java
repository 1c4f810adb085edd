/*
 * Builds a wizard page where the user picks a workspace folder (taken from the current selection)
 * and types a file name, then checks both before the wizard may finish. createControl lays out the
 * two labelled text fields, fills them from the selection via initFields, and runs validateInput
 * once. Every later edit of either field re-runs validateInput, which reports the first problem it
 * finds through reportProblem. The wizard reads the chosen values through getContainerName and
 * getFileName.
 */
package com.callavel.studio.wizard;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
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

public class NewJFileWizardPage extends WizardPage {
	private Text pathText;
	private Text nameText;
	private ISelection selection;
	/**
	 * Name put into the name field at start and preselected, so typing replaces it.
	 */
	private String defaultName;
	/**
	 * Expected extension without the dot; it is compared with the text after the last dot of the
	 * typed name.
	 */
	private String extension;

	public NewJFileWizardPage(ISelection selection) {
		// Defaults for J files: the suggested name is "new_j" and the required extension is "j".
		this(selection, "J文件", "创建一个新的J文件。", "new_j", "j");
	}

	/**
	 * 其它脚本文件的同样页面
	 * @param extension 文件应有的扩展名
	 */
	protected NewJFileWizardPage(ISelection selection, String title, String description, String defaultName, String extension) {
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
		Composite cotnainerComp1 = new Composite(container, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		cotnainerComp1.setLayout(layout);
		cotnainerComp1.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		Label containerLabel = new Label(cotnainerComp1, SWT.NULL);
		containerLabel.setText("路径:");
		containerLabel.setFont(container.getFont());
		// Read-only, so the folder can only come from the selection; an empty selection leaves it
		// blank and the page incomplete.
		pathText = new Text(cotnainerComp1, SWT.BORDER);
		pathText.setEditable(false);
		GridData rightLayout = new GridData(GridData.FILL_HORIZONTAL);
		rightLayout.widthHint = 250;
		pathText.setLayoutData(rightLayout);
		pathText.setFont(container.getFont());
		pathText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});
		Composite cotnainerComp2 = new Composite(container, SWT.NONE);
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 2;
		cotnainerComp2.setLayout(layout2);
		cotnainerComp2.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		Label nameLabel = new Label(cotnainerComp2, SWT.NULL);
		nameLabel.setText("名称:");
		nameLabel.setFont(parent.getFont());
		nameText = new Text(cotnainerComp2, SWT.BORDER);
		GridData nameLayout2 = new GridData(GridData.FILL_HORIZONTAL);
		nameLayout2.widthHint = 250;
		nameText.setLayoutData(nameLayout2);
		nameText.setFont(container.getFont());
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});
		Composite cotnainerComp3 = new Composite(container, SWT.NONE);
		GridLayout layout3 = new GridLayout();
		layout3.numColumns = 5;
		cotnainerComp3.setLayout(layout3);
		cotnainerComp3.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		// Filling the fields first lets the following validation see the initial values and set
		// the error state before the page is shown.
		initFields();
		validateInput();
		checkContainerName();
		setControl(container);
	}

	private void initFields() {
		if (selection != null && !selection.isEmpty()
				&& selection instanceof IStructuredSelection) {
			IStructuredSelection stss = (IStructuredSelection) selection;
			Object obj = stss.getFirstElement();
			if (obj instanceof IResource) {
				IContainer container;
				// A selected file yields its parent, so selecting "proj/src/a.j" fills the path
				// with "/proj/src".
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

	/**
	 * Checks run in a fixed order and stop at the first failure: folder empty, missing or not a
	 * project or folder, inaccessible, then name empty, containing a slash, or having the wrong
	 * extension.
	 */
	private void validateInput() {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IResource container = workspace.getRoot().findMember(
				new Path(getContainerName()));
		String fileName = getFileName();
		if (getContainerName().length() == 0) {
			reportProblem("选择相应的模块");
			return;
		} else {
			if (container == null
					|| (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
				reportProblem("选择相应的模块!");
				return;
			}
			if (!container.isAccessible()) {
				reportProblem("该模块中没有相应的访问权限!");
				return;
			}
		}

		if (fileName.length() == 0) {
			reportProblem("文件名称是空的。");
			return;
		}
		// Backslashes count as slashes; "a/b.j" fails because a slash is found at index 1, while a
		// slash only at index 0, as in "/b.j", is not caught here.
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			reportProblem("File name must be valid");
			return;
		}
		int dotLoc = fileName.lastIndexOf('.');
		// A name without a dot passes, so "new_j" is accepted; "x.txt" with extension "j" fails
		// because "txt" differs.
		if (dotLoc != -1) {
			String ext = fileName.substring(dotLoc + 1);
			if (ext.equals(extension) == false) {
				reportProblem("文件的扩展名应该是 \"" + extension + "\"");
				return;
			}
		}
		reportProblem(null);
	}

	/**
	 * A null message clears the error and completes the page; any text blocks finishing.
	 */
	private void reportProblem(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	private void checkContainerName() {
		String containerName = getContainerName();
		if (containerName != null && !containerName.equals("")) {

		}
	}

	public String getContainerName() {
		return pathText.getText();
	}

	public String getFileName() {
		return nameText.getText();
	}

}
