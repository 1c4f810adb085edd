/*
 * Collects a target folder and a name for a new config file and keeps the wizard's completion
 * state in step with them. createControl builds a read-only path row and an editable name row,
 * seeds both from the selection given at construction, and runs validate. Each edit to the name
 * reruns validate, which resolves the folder, checks the name, and also accepts a name only if it
 * has no dot or ends in the extension named by NewWidgetConfigFileWizard.WIDGET_CONGIF.
 * updateStatus turns the verdict into the error message and the completion state.
 */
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
 * The "New" wizard page allows setting the container for the new file as well
 * as the file name. The page will only accept file name without the extension
 * OR with the extension that matches the expected one (widget.xml).
 */

public class NewWidgetConfigFileWizardPage extends WizardPage {
	/**
	 * Target folder path; read-only, so its value comes only from initDefaults, and it stays empty
	 * when the selection holds no resource.
	 */
	private Text pathText;
	private Text nameText;
	private ISelection selection;

	public NewWidgetConfigFileWizardPage(ISelection selection) {
		super("新建组件文件向导");
		setTitle("新建组件文件向导");
		setDescription("X5项目组件文件的相关设置。");
		this.selection = selection;
	}

	/**
	 * Listeners are attached before initDefaults, so the seeded texts already pass through
	 * validate.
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
		// Not editable and with no browse button, the path can be set only from the wizard's
		// initial selection.
		pathText.setEditable(false);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		pathText.setLayoutData(gd);
		pathText.setFont(container.getFont());
		pathText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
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

		// An explicit validate after seeding sets the error message and the completion state
		// before the page is shown.
		initDefaults();
		validate();
		setControl(container);
	}

	/**
	 * Uses the first element of a structured selection; a file contributes its parent folder, e.g.
	 * "/p/w/a.xml" gives "/p/w".
	 */
	private void initDefaults() {
		if (selection != null && ! selection.isEmpty()
				&& selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			Object obj = ss.getFirstElement();			
			if (obj instanceof IResource) {
				IContainer container;
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource)obj).getParent();
				pathText.setText(container.getFullPath().toString());
			} 
		}
		nameText.setText("new_module");
		// Focus plus selectAll lets the user type over the default name at once.
		nameText.setFocus();
		nameText.selectAll();
	}
	

	/**
	 * Ensures that both text fields are set.
	 */

	private void validate() {

		// Same ordered checks as the other wizard page (path, container type, access, empty name,
		// slash), followed by an extension check that runs only when all of those pass.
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
			// The extension is everything after the first dot, so "x.widget.xml" yields
			// "widget.xml", which must equal the constant exactly; a name with no dot skips the
			// check.
			int dotLoc = fileName.indexOf('.');
			if (dotLoc != -1) {
				String ext = fileName.substring(dotLoc + 1);
				
				if (ext.equals(NewWidgetConfigFileWizard.WIDGET_CONGIF) == false) {
					msg = "文件的扩展名应该是 \""
							+ NewWidgetConfigFileWizard.WIDGET_CONGIF + "\"";
					updateStatus(msg);
					return;
				}
			}
			msg = null;
			updateStatus(msg);
		}
	}
	
	/**
	 * Null clears the error and allows Finish; any message blocks it.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	/**
	 * Raw field text; callers should read it only once the page is complete, because before that
	 * it may be empty or fail to resolve.
	 */
	public String getContainerName() {
		return pathText.getText();
	}

	public String getFileName() {
		return nameText.getText();
	}
}
