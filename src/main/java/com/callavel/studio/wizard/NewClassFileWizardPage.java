/*
 * Provides a wizard page that collects a folder path, a package name and a class name for a new
 * file, and re-validates on any edit. createControl builds the fields, seeds them in initFields,
 * and then calls validate to set the initial error message and completion. Besides workspace
 * resources, initFields accepts JDT package fragments and package fragment roots from the
 * selection and shows their paths. validate checks the path, then the class name, then the package
 * syntax, then separators and the extension, and stops at the first failure. getPackageName trims
 * whitespace, so package checks and callers see the trimmed value.
 */
package com.callavel.studio.wizard;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.internal.core.PackageFragment;
import org.eclipse.jdt.internal.core.PackageFragmentRoot;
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

public class NewClassFileWizardPage extends WizardPage {
	private Text packageText;
	private Text containerText;
	private Text classNameText;
	private ISelection selection;

	public NewClassFileWizardPage(ISelection selection) {
		super("新建java文件向导");
		setTitle("新建java文件向导");
		setDescription("java文件的相关设置。");
		this.selection = selection;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setFont(parent.getFont());
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite container1 = new Composite(container, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container1.setLayout(layout);
		container1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label = new Label(container1, SWT.NULL);
		label.setText("路径:");
		label.setFont(container.getFont());

		containerText = new Text(container1, SWT.BORDER);
		// Read-only: the path comes only from initFields, and setText there triggers validate
		// through the listener.
		containerText.setEditable(false);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		containerText.setLayoutData(gd);
		containerText.setFont(container.getFont());
		containerText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		Composite container2 = new Composite(container, SWT.NULL);
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 2;
		container2.setLayout(layout2);
		container2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lb1 = new Label(container2, SWT.NONE);
		lb1.setLayoutData(new GridData());
		lb1.setText("包名:");

		packageText = new Text(container2, SWT.BORDER);

		GridData granData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		packageText.setLayoutData(granData);
		// Gives the package field keyboard focus as the page is built.
		packageText.forceFocus();
		packageText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		Label labell = new Label(container2, SWT.NULL);
		labell.setText("类名:");
		labell.setFont(parent.getFont());

		classNameText = new Text(container2, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		classNameText.setLayoutData(gd);
		classNameText.setFont(container.getFont());
		classNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		Composite container3 = new Composite(container, SWT.NULL);
		GridLayout layout3 = new GridLayout();
		layout3.numColumns = 5;
		container3.setLayout(layout3);
		container3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		initFields();
		validate();
		checkContainerName();
		setControl(container);
	}

	private void initFields() {
		if (selection != null && !selection.isEmpty()
				&& selection instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection) selection;
			Object obj = ssel.getFirstElement();
			if (obj instanceof IResource) {
				IContainer container;
				// A folder or project is used directly; a file contributes its parent folder.
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource) obj).getParent();
				containerText.setText(container.getFullPath().toString());
			} else if (obj instanceof PackageFragment) {
				PackageFragment pf = (PackageFragment) obj;
				containerText.setText(pf.getPath().toString());
			} else if (obj instanceof PackageFragmentRoot) {
				PackageFragmentRoot pr = (PackageFragmentRoot) obj;
				containerText.setText(pr.getPath().toString());
			}
		}
		// A placeholder class name is filled in so the page starts with a non-empty name; the
		// package starts empty.
		classNameText.setText("ClassName");
	}

	private void validate() {

		IResource container = ResourcesPlugin.getWorkspace().getRoot()
				.findMember(new Path(getContainerName()));
		String fileName = getFileName();
		String packageName = getPackageName();
		if (getContainerName().length() == 0) {
			updateStatus("选择相应的模块");
			return;
		}
		if (container == null
				|| (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
			updateStatus("选择相应的模块!");
			return;
		}
		if (!container.isAccessible()) {
			updateStatus("该模块中没有相应的访问权限!");
			return;
		}
		if (fileName.length() == 0) {
			updateStatus("类名不能为空!");
			return;
		}

		// An empty package is allowed. Otherwise, dot-separated identifiers of letters, digits and
		// underscores that don't start with a digit are required: "com.example" passes, while
		// "com..x" and "1abc" fail.
		if (packageName.length() != 0) {
			String start = "^([a-zA-Z_][a-zA-Z0-9_]*)";
			String pkg = "(\\.[a-zA-Z_][a-zA-Z0-9_]*)*";
			if (!packageName.matches(start + pkg)) {
				updateStatus("包名不规范!");
				return;
			}
		}
		// Slashes or backslashes after the first character reject the name, for example "a/B".
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			updateStatus("File name must be valid");
			return;
		}
		// A name with no dot passes. Otherwise, the text after the first dot must equal
		// "procedure.m" ignoring case, so "Foo.java" is rejected.
		int dotLoc = fileName.indexOf('.');
		if (dotLoc != -1) {
			String ext = fileName.substring(dotLoc + 1);
			if (ext.equalsIgnoreCase("procedure.m") == false) {
				updateStatus("文件的扩展名应该是 \"procedure.m\"");
				return;
			}
		}
		updateStatus(null);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	private void checkContainerName() {
		String str = getContainerName();
		if (str == null || str.equals(""))
			;
		else {
		}
	}

	public String getContainerName() {
		return containerText.getText();
	}

	public String getFileName() {
		return classNameText.getText();
	}

	public String getPackageName() {
		String pkgName = packageText.getText();
		// Trimming means "  com.x " is validated and returned as "com.x".
		return pkgName.trim();
	}
}
