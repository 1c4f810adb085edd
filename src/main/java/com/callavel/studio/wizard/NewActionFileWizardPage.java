/*
 * Provides a wizard page that collects a target folder path and a file name for a new model file,
 * and re-checks both on every edit. createControl builds two label/text rows, seeds them from the
 * workbench selection through initFields, and then runs validate once so the page opens in the
 * right state. validate runs its checks in a fixed order and stops at the first failure, passing
 * that message to updateStatus. updateStatus sets the error message and page completion together.
 * The path field is read-only, so it changes only through initFields or handleBrowse, and callers
 * read the final values through getContainerName and getFileName.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.dialogs.CallavelContainerSelectionDialog;
import com.callavel.studio.ui.dialogs.SelectionValidatorimpl;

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
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

public class NewActionFileWizardPage extends WizardPage {
	private Text containerText;

	private Text fileNameText;


	private ISelection selection;

	private String defaultName;

	private String extension;

	public NewActionFileWizardPage(ISelection selection) {
		// Action defaults: a name of "new_action" and a required extension of "action.m".
		this(selection, "Action文件", "创建一个新的Action文件。", "new_action", "action.m");
	}

	/**
	 * 其它模型文件的同样页面
	 * @param extension 文件名带扩展名时应为的扩展名，为null时不限
	 */
	public NewActionFileWizardPage(ISelection selection, String title, String description, String defaultName, String extension) {
		// The title string also serves as the page name.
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

		Composite container1 = new Composite(container, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container1.setLayout(layout);
		container1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label = new Label(container1, SWT.NULL);
		label.setText("路径:");
		label.setFont(container.getFont());

		containerText = new Text(container1, SWT.BORDER);
		// Users cannot type the path, but setText still fires the modify listener, so seeding or
		// browsing re-runs validate.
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
		GridLayout layout3 = new GridLayout();
		layout3.numColumns = 2;
		container2.setLayout(layout3);
		container2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label labell = new Label(container2, SWT.NULL);
		labell.setText("名称:");
		labell.setFont(parent.getFont());

		fileNameText = new Text(container2, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		fileNameText.setLayoutData(gd);
		fileNameText.setFont(container.getFont());
		fileNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		Composite container3 = new Composite(container, SWT.NULL);
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 5;
		container3.setLayout(layout2);
		container3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Seeding must come before the explicit validate so the first check sees the selected path
		// and default name rather than empty fields.
		initFields();
		validate();
		checkContainerName();
		setControl(container);
	}

	private void initFields() {
		// Only the first element of a structured selection is used; a non-resource element leaves
		// the path empty, and validate then reports it.
		if (selection != null && !selection.isEmpty()
				&& selection instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection) selection;
			Object obj = ssel.getFirstElement();
			if (obj instanceof IResource) {
				IContainer container;
				// A folder or project is used directly, while a file contributes its parent, so
				// the new file lands beside it.
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource) obj).getParent();
				containerText.setText(container.getFullPath().toString());
			}
		}
		fileNameText.setText(defaultName);
		fileNameText.setFocus();
		// The default name is preselected, so typing replaces it at once.
		fileNameText.selectAll();
	}

	public void handleBrowse() {
		String[] selectTypes;
		// Restricts the dialog to StudioPlugin2.BIZ containers under the workspace root, with a
		// validator built from the two listed strings.
		selectTypes = new String[] { StudioPlugin2.BIZ};
		CallavelContainerSelectionDialog dialog = new CallavelContainerSelectionDialog(
				getShell(), ResourcesPlugin.getWorkspace().getRoot(), false,
				selectTypes, null, "选择功能模块");
		dialog.setValidator(new SelectionValidatorimpl(new String[] {".database",".DATABASE" }));
		if (dialog.open() == ContainerSelectionDialog.OK) {
			Object[] result = dialog.getResult();
			// A result is accepted only when exactly one item comes back; it is cast to Path and
			// its string form becomes the path text.
			if (result.length == 1) {
					containerText.setText(((Path) result[0]).toString());

				checkContainerName();
			}
		}
	}

	private void validate() {

		IResource container = ResourcesPlugin.getWorkspace().getRoot()
				.findMember(new Path(getContainerName()));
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
			updateStatus("文件名称是空的。");
			return;
		}
		// Backslashes are first turned into slashes, and a separator at index 0 is tolerated:
		// "a/b" and "a\b" fail, but "/ab" passes.
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			updateStatus("File name must be valid");
			return;
		}
		// The extension is everything after the first dot, so "x.action.m" gives "action.m" and
		// matches, "x.m" gives "m" and fails, and a name with no dot skips the check.
		int dotLoc = fileName.indexOf('.');
		if (dotLoc != -1 && extension != null) {
			String ext = fileName.substring(dotLoc + 1);
			// The comparison ignores case, so "X.ACTION.M" is accepted.
			if (ext.equalsIgnoreCase(extension) == false) {
				updateStatus("文件的扩展名应该是 \"" + extension + "\"");
				return;
			}
		}
		updateStatus(null);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// The page can finish only when there is no error message.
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
		return fileNameText.getText();
	}
}
