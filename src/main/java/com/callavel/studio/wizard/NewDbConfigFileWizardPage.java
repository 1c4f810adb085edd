/*
 * Wizard page that picks the workspace container for a new DbConfig file and shows the file's
 * fixed name. The path field is read-only and filled from the current workbench selection by
 * initFields or by handleBrowse's container dialog. The name comes from
 * NewDbConfigFileWizard.DB_CFG_FILE and cannot be edited. Each change to either field runs
 * validatePage, which controls page completion, and the wizard reads the result through
 * getContainerName and getFileName.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.dialogs.CallavelContainerSelectionDialog;
import com.callavel.studio.ui.dialogs.SelectionValidatorimpl;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewDbConfigFileWizardPage extends WizardPage {

	private Text pathText;
	private Text nameText;
	private ISelection selection;

	/**
	 * Constructor for NewDbConfigFileWizardPage.
	 * 
	 * @param selection
	 */
	public NewDbConfigFileWizardPage(ISelection selection) {
		super("新建DbConfig件向导");
		setTitle("新建DbConfig文件向导");
		setDescription("DbConfig文件的相关设置。");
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
		
		Composite panel = new Composite(container, SWT.NULL);

		GridLayout panelLayout = new GridLayout();
		// Three columns for the path row, although only the label and the text are added here.
		panelLayout.numColumns = 3;
		panel.setLayout(panelLayout);
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label pathLabel = new Label(panel, SWT.NULL);
		pathLabel.setText("路径:");
		pathLabel.setFont(container.getFont());

		pathText = new Text(panel, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		pathText.setLayoutData(gd);
		// Typing into the path is blocked, so the path changes only through initFields or
		// handleBrowse.
		pathText.setEditable(false);
		pathText.setFont(container.getFont());
		pathText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});

		// The panel variable is reused for the name row.
		panel = new Composite(container, SWT.NULL);
		panelLayout = new GridLayout();
		panelLayout.numColumns = 2;
		panel.setLayout(panelLayout);
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label nameLabel = new Label(panel, SWT.NULL);
		nameLabel.setText("名称:");
		nameLabel.setFont(parent.getFont());

		nameText = new Text(panel, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		nameText.setLayoutData(gd);
		nameText.setFont(container.getFont());
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
		panel = new Composite(container, SWT.NULL);

		panelLayout = new GridLayout();
		panelLayout.numColumns = 5;
		panel.setLayout(panelLayout);
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		initFields();
		// Setting the texts in initFields already fires the modify listeners; this explicit call
		// also sets the status when nothing changed.
		validatePage();
		checkContainerName();
		setControl(container);
	}

	/**
	 * Tests if the current workbench selection is a suitable container to use.
	 */

	private void initFields() {
		// Only a non-empty structured selection is used, and only its first element. A selected
		// folder or project is taken as is, and a selected file gives its parent, so
		// /proj/src/a.xml yields /proj/src.
		if (selection!=null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if (obj!=null && obj instanceof IResource) {
				IContainer container = null;
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource) obj).getParent();
				pathText.setText(container.getFullPath().toString());
			}
		}
		nameText.setText(NewDbConfigFileWizard.DB_CFG_FILE);
		nameText.setEditable(false);
	}

	/**
	 * Uses the standard container selection dialog to choose the new value for
	 * the container field.
	 */

	public void handleBrowse() {
		String[] extensions = {StudioPlugin2.BIZ };
		CallavelContainerSelectionDialog dialog = new CallavelContainerSelectionDialog(
				getShell(), ResourcesPlugin.getWorkspace().getRoot(), false,extensions,null, "选择功能模块");
		dialog.setValidator(new SelectionValidatorimpl(new String [] {".database", ".DATABASE"}));
		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			// The path is taken only when the dialog returns exactly one result, which is cast to
			// Path.
			if (result.length == 1) {
				pathText.setText(((Path) result[0]).toString());
				checkContainerName();
			}
		}
	}

	/**
	 * Ensures that file name is specified.
	 */

	private void validatePage() {
		// Checks in order that the path is non-empty, names an existing project or folder, and is
		// accessible, then that the file name is non-empty and has no separator after its first
		// character; the first failure sets the message.
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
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
		if (!container.isAccessible()) {
			updateStatus("该模块中没有相应的访问权限!");
			return;
		}
		if (fileName.length() == 0) {
			updateStatus("文件名不能为空!!");
			return;
		}
		// Backslashes are turned into slashes first; sub/x.xml has a slash at index 3 and fails,
		// while /x.xml has one only at index 0, which indexOf starting at 1 skips.
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			updateStatus("File name must be valid");
			return;
		}
		updateStatus(null);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}
	
	private void checkContainerName() {
		String containerName = getContainerName();
		if (containerName!=null && !containerName.equals("")) {
		}
	}

	/**
	 * The workspace-relative full path shown in the read-only field.
	 */
	public String getContainerName() {
		return pathText.getText();
	}

	public String getFileName() {
		return nameText.getText();
	}
}
