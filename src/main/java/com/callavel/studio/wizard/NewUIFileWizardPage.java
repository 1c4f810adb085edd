/*
 * Collects a workspace folder path and a file name for a new file and keeps the wizard's
 * completion state in step with them. createControl builds a path row (label, text, browse button)
 * and a name row, fills defaults from the selection the page was created with, and runs validate.
 * Every edit to either text field reruns validate, which resolves the path in the workspace and
 * passes its verdict to updateStatus. The browse dialog writes its choice into the path field,
 * which triggers the same validation.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.dialogs.CallavelContainerSelectionDialog;
import com.callavel.studio.ui.dialogs.SelectionValidatorimpl;

import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The "New" wizard page allows setting the container for the new file as well
 * as the file name.
 */

public class NewUIFileWizardPage extends WizardPage {
	/**
	 * Workspace-relative path of the target project or folder, such as "/proj/src". It is typed by
	 * the user, seeded by initDefaults or filled by browseContainer, and validate resolves it with
	 * findMember.
	 */
	private Text pathText;
	private Text nameText;	

	/**
	 * Selection captured at construction and read only by initDefaults, because the text widgets
	 * do not exist until createControl runs.
	 */
	private ISelection selection;

	public NewUIFileWizardPage(ISelection selection) {
		super("新建XUI文件向导");
		setTitle("新建XUI文件向导");
		setDescription("X5项目XUI的相关设置。");
		this.selection = selection;
	}

	/**
	 * Modify listeners are attached before initDefaults runs, so the default text it sets already
	 * triggers validate.
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setFont(parent.getFont());
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite pathLayout = new Composite(container, SWT.NONE);
		GridLayout pathGridLayout = new GridLayout();
		pathGridLayout.numColumns = 3;
		pathLayout.setLayout(pathGridLayout);
		pathLayout.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label2 = new Label(pathLayout, SWT.NULL);
		label2.setText("路径:");
		label2.setFont(container.getFont());

		pathText = new Text(pathLayout, SWT.BORDER);

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		pathText.setLayoutData(gd);
		pathText.setFont(container.getFont());
		pathText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		Button button = new Button(pathLayout, SWT.PUSH);
		button.setText("浏览...");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				browseContainer();
			}
		});

		Composite nameLayout = new Composite(container, SWT.NONE);
		GridLayout nameGridLayout = new GridLayout();
		nameGridLayout.numColumns = 2;
		nameLayout.setLayout(nameGridLayout);
		nameLayout.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label label3 = new Label(nameLayout, SWT.NULL);
		label3.setText("名称:");
		label3.setFont(parent.getFont());

		nameText = new Text(nameLayout, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		nameText.setLayoutData(gd);
		nameText.setFont(container.getFont());
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		Composite buttonLayout = new Composite(container, SWT.NONE);
		GridLayout buttonGridLayout = new GridLayout();
		buttonGridLayout.numColumns = 5;
		buttonLayout.setLayout(buttonGridLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		buttonLayout.setLayoutData(gd);


		// Runs validate explicitly after the defaults so the error message and the Finish state
		// match the final field contents before the page is shown.
		initDefaults();
		validate();
		checkContainerName();
		setControl(container);
	}

	/**
	 * Takes only the first element of a structured selection; a file yields its parent, so
	 * selecting "/p/src/a.txt" seeds the path "/p/src". Non-resource or empty selections leave the
	 * path blank.
	 */
	private void initDefaults() {
		if (selection != null && !selection.isEmpty()
				&& selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			Object obj = ss.getFirstElement();
			if (obj instanceof IResource) {
				IContainer container;
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource) obj).getParent();
				pathText.setText(container.getFullPath().toString());
			}
		}
		// The name is set to the default whether or not a selection was found.
		nameText.setText("new_ui");
	}

	/**
	 * Opens a container picker rooted at the workspace root, filtered by StudioPlugin2.BIZ and
	 * given a validator built from two names.
	 */
	private void browseContainer() {
		String[] ary = new String[] { StudioPlugin2.BIZ };
		CallavelContainerSelectionDialog sel = new CallavelContainerSelectionDialog(
				getShell(), ResourcesPlugin.getWorkspace().getRoot(), false,
				ary, null, "选择功能模块");
		SelectionValidatorimpl check = new SelectionValidatorimpl(new String[] {
				".database", "ontology" });
		sel.setValidator(check);
		// Only an OK result with exactly one element is applied; the element is cast to Path, so
		// the dialog must return Path objects. Setting the text fires the modify listener and
		// revalidates.
		if (sel.open() == Window.OK) {
			Object[] result = sel.getResult();
			if (result.length == 1) {
				pathText.setText(((Path) result[0]).toString());
				checkContainerName();
			}
		}
	}

	/**
	 * Ensures that both text fields are set.
	 */
	private void validate() {

		// Checks run in order and the first failure wins: empty path, path not resolving to a
		// project or folder (a file fails the bitmask test), inaccessible container, empty name,
		// then a slash in the name.
		IResource container = ResourcesPlugin.getWorkspace().getRoot()
				.findMember(new Path(getContainerName()));
		String fileName = getFileName();
		String msg = null;

		if (getContainerName().length() == 0) {
			msg = "选择相应的模块";
			updateStatus(msg);
		} else if (container == null
				|| (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
			msg = "选择相应的模块!";
			updateStatus(msg);
		} else if (!container.isAccessible()) {
			msg = "该模块中没有相应的访问权限!";
			updateStatus(msg);
		} else if (fileName.length() == 0) {
			msg = "文件名不能为空!!";
			updateStatus(msg);
		} else if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			msg = "File name must be valid";
			updateStatus(msg);
		} else {
			msg = null;
			updateStatus(msg);
		}
	}

	/**
	 * A null message clears the error and marks the page complete; any message shows as the error
	 * and blocks completion.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	private void checkContainerName() {
		String containName = getContainerName();
		if (!(containName == null || containName.equals("")))
			// 不做验证！
			;
	}

	/**
	 * Returns the raw field text, which may be empty; validate treats an empty string as "no
	 * module chosen".
	 */
	public String getContainerName() {
		return pathText.getText();
	}

	public String getFileName() {
		return nameText.getText();
	}

	public ArrayList getFileTypes() {
		ArrayList fileTypes = new ArrayList();
		return fileTypes;
	}

}
