/*
 * Provides the wizard's single page: a read-only path field filled from the workbench selection
 * and an editable name field, both revalidated on every change. createControl builds the widgets,
 * then initPath seeds them, and validate sets the error message and page completion, which
 * together control whether Finish is enabled. When Finish is pressed, the wizard reads both fields
 * through getContainerName and getFileName.
 */
package com.callavel.studio.wizard;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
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
 * The "New" wizard page allows setting the container for the new file as well
 * as the file name. The page will only accept file name without the extension
 * OR with the extension that matches the expected one (xls).
 */

public class NewXLSFileWizardPage extends WizardPage {

	/**
	 * Only initPath sets this field, so when the selection holds no resource it stays empty and
	 * the page stays incomplete.
	 */
	private Text pathText;
	private Text nameText;

	private ISelection selection;

	/**
	 * Constructor for NewXLSFileWizardPage.
	 * 
	 * @param selection
	 */
	public NewXLSFileWizardPage(ISelection selection) {
		super("XLS文件");
		setTitle("XLS文件");
		setDescription("创建一个新的XLS文件。");
		this.selection = selection;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setFont(parent.getFont());
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite containerSubComposite = new Composite(container, SWT.NULL);
		GridLayout subLayout = new GridLayout();
		subLayout.numColumns = 2;
		containerSubComposite.setLayout(subLayout);
		containerSubComposite.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));

		Label label = new Label(containerSubComposite, SWT.NULL);
		label.setText("路径:");
		label.setFont(container.getFont());

		pathText = new Text(containerSubComposite, SWT.BORDER);
		// The user cannot type a path; it comes only from the selection.
		pathText.setEditable(false);

		GridData sgd = new GridData(GridData.FILL_HORIZONTAL);
		sgd.widthHint = 250;
		pathText.setLayoutData(sgd);
		pathText.setFont(container.getFont());
		// Listeners are attached before initPath sets the text, so seeding the fields already
		// triggers validate.
		pathText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		// 名称
		Composite innerComposite = new Composite(container, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		innerComposite.setLayout(layout);
		innerComposite
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		label = new Label(innerComposite, SWT.NULL);
		label.setText("名称:");
		label.setFont(parent.getFont());

		nameText = new Text(innerComposite, SWT.BORDER);

		sgd = new GridData(GridData.FILL_HORIZONTAL);
		sgd.widthHint = 250;
		nameText.setLayoutData(sgd);
		nameText.setFont(container.getFont());
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		// 空白占位区域
		Composite composite11 = new Composite(container, SWT.NULL);
		GridLayout layout11 = new GridLayout();
		layout11.numColumns = 5;
		composite11.setLayout(layout11);
		composite11.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// initPath needs both Text widgets to exist, so it must follow their creation.
		initPath();
		// Sets the status even if seeding fires no modify event, for example when the path stays
		// empty.
		validate();
		setControl(container);
	}

	private void initPath() {

		if (selection != null && !selection.isEmpty()
				&& selection instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection) selection;
			Object obj = ssel.getFirstElement();
			if (obj instanceof IResource) {
				IContainer container;
				// A selected file resolves to its parent, so selecting "/proj/a/b.txt" fills in
				// "/proj/a".
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource) obj).getParent();
				pathText.setText(container.getFullPath().toString());
			}
		}
		// Default base name; the wizard appends ".xlsx" when it creates the file.
		nameText.setText("new_xls");

		nameText.setFocus();
		nameText.selectAll();
	}

	/**
	 * Ensures that both text fields are set.
	 */

	private void validate() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// findMember returns null for a missing path, and the null check below handles that case.
		IResource container = root.findMember(new Path(getContainerName()));
		String fileName = getFileName();

		if (getContainerName().length() == 0) {
			updateStatus("选择相应的模块");
			return;
		}
		if (container == null
				|| (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
			updateStatus("选择相应的模块!");
			return;
		}
		// For example, a closed project exists but is not accessible.
		if (!container.isAccessible()) {
			updateStatus("该模块中没有相应的访问权限!");
			return;
		}
		if (fileName.length() == 0) {
			updateStatus("文件名称是空的。");
			return;
		}
		// The search starts at index 1, so one leading slash is tolerated: "/a" passes, but "a/b"
		// and "a\b" fail.
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			updateStatus("File name must be valid");
			return;
		}
		// Only the text after the last dot is checked: "a.b.xls" and "report" pass, "a.txt" fails.
		int dotLoc = fileName.lastIndexOf('.');
		if (dotLoc != -1) {
			String ext = fileName.substring(dotLoc + 1);
			if (!ext.equals("xls")) {
				updateStatus("文件的扩展名应该是 \"xls\"");
				return;
			}
		}
		updateStatus(null);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// A null message marks the page as valid, which enables Finish.
		setPageComplete(message == null);
	}

	public String getContainerName() {
		return pathText.getText();
	}

	public String getFileName() {
		return nameText.getText();
	}


}
