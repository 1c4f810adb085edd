/*
 * Builds the wizard page for a new module: a parent directory, a module name and exactly one of
 * three radio types. Both text fields re-run validateInput on every edit, and that method sets the
 * error message and page completion through updateStatus. initDefaults prefills the directory from
 * the workbench selection, normalised by toContainerPath. Browse opens a container dialog rooted
 * at the BIZ path that is given excludedTypes. NewModuleWizard reads getContainerName, getFileName
 * and getSuffix when Finish is pressed.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.dialogs.CallavelContainerSelectionDialog;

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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

public class NewModuleWizardPage extends WizardPage {
	private Text pathText;
	private Text nameText;
	private ISelection selection;
	/**
	 * Passed to the browse dialog as the types it excludes.
	 */
	String[] excludedTypes = new String[]{".database","ontology"};
	Button ontologyButton;
	Button databaseButton;
	Button processButton;

	/**
	 * Constructor for NewModuleWizardPage.
	 * 
	 * @param selection
	 */
	public NewModuleWizardPage(ISelection selection) {
		super("新建功能模块向导");
		setTitle("新建功能模块向导");
		setDescription("功能模块相关设置。");
		this.selection = selection;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setFont(parent.getFont());
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
	
		Composite inner1 = new Composite(composite, SWT.NONE);
		GridLayout gl1 = new GridLayout();
		gl1.numColumns = 3;
		inner1.setLayout(gl1);
		inner1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label = new Label(inner1, SWT.NULL);
		label.setText("路径:");
		label.setFont(composite.getFont());

		pathText = new Text(inner1, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		pathText.setLayoutData(gd);
		pathText.setFont(composite.getFont());
		pathText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});

		Button button = new Button(inner1, SWT.PUSH);
		button.setText("浏览...");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				browseContainer();
			}
		});
				
		Composite inner2 = new Composite(composite, SWT.NONE);
		GridLayout gl2 = new GridLayout();
		gl2.numColumns = 2;
		inner2.setLayout(gl2);
		inner2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		label = new Label(inner2, SWT.NULL);
		label.setText("名称:");
		label.setFont(parent.getFont());

		nameText = new Text(inner2, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		nameText.setLayoutData(gd);
		nameText.setFont(composite.getFont());
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});
		Composite inner3 = new Composite(composite, SWT.NONE);
		GridLayout gl3 = new GridLayout();
		// Three columns hold the label and the three radio buttons on one row. Because the radios
		// share a parent, SWT keeps only one of them selected.
		gl3.numColumns = 3;
		inner3.setLayout(gl3);
		inner3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		label = new Label(inner3, SWT.NULL);
		label.setText("类型:");
		label.setFont(composite.getFont());
		
		ontologyButton = new Button(inner3, SWT.RADIO);
		// Ontology is preselected, so getSuffix always has a selection to report on first display.
		ontologyButton.setSelection(true);
		ontologyButton.setText("ontology");
		ontologyButton.setData("ontology");
		
		databaseButton = new Button(inner3, SWT.RADIO);
		databaseButton.setText("database");
		databaseButton.setData("database");

		processButton = new Button(inner3, SWT.RADIO);
		processButton.setText("process");
		processButton.setData("process");

		// initDefaults fills the fields through setText, which triggers validation through the
		// modify listeners. The explicit validateInput then covers the case where no path was
		// prefilled.
		initDefaults();
		validateInput();
		setControl(composite);
	}
	private void initDefaults() {
		if(selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if(obj instanceof IResource) {
				IContainer container;
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource) obj).getParent();
				String path = toContainerPath(container.getFullPath().toString());
				pathText.setText(path);
			}
		}
		nameText.setText("newFile");
	}
	private String toContainerPath(String path){
		// The check is case-insensitive, but the slicing uses the original string, so
		// "/proj/X.Ontology" becomes "/proj". A top-level "/a.database" has its slash at index 0
		// and becomes "", which validation then rejects.
		String tmpStr = path.toLowerCase();
		if(tmpStr.endsWith(".database")||tmpStr.endsWith(".ontology")){
			int lastIndexOf = path.lastIndexOf("/");
			if(lastIndexOf != -1){
				return path.substring(0,lastIndexOf);
			}
		}
		
		// An exact "/"+UI path is redirected to "/"+BIZ. Deeper paths under UI are kept as they
		// are.
		if(path.equals("/"+StudioPlugin2.UI)){
			path = "/"+StudioPlugin2.BIZ;
		}
		
		return path;
		
		
	}
	private void browseContainer() {
		String[] paths = new String[] {StudioPlugin2.BIZ};
		CallavelContainerSelectionDialog dialog =
			new CallavelContainerSelectionDialog(getShell(), ResourcesPlugin.getWorkspace().getRoot(), false, paths, excludedTypes , "选择目录");
		if (dialog.open() == ContainerSelectionDialog.OK) {
			Object[] result = dialog.getResult();
			// Only a single chosen Path is copied into the field. Any other result leaves the
			// field unchanged.
			if (result.length == 1) {
				pathText.setText(((Path)result[0]).toString());
			}
		}
	}
	/**
	 * Ensures that both text fields are set.
	 */

	private void validateInput() {
		String fileName = getFileName();
		IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(getContainerName()));
		if(getContainerName().length() == 0) {
			updateStatus("选择相应的目录");
			return;
		}
		// The target must be an existing project or folder. The workspace root or a file shows the
		// same prompt.
		if (container == null || (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
			updateStatus("选择相应的目录!");
			return;
		}
		if (!container.isAccessible()) {
			updateStatus("该目录中没有相应的访问权限!");
			return;
		}
		// A leading dot is rejected with the same message as an empty name, so ".x" cannot be used
		// as a module name.
		if (fileName.length() == 0 || fileName.startsWith(".")) {
			updateStatus("模块名称不能为空!!");
			return;
		}
		// A separator at index 0 is tolerated, but "a/b" or "a\b" is rejected because the name
		// becomes one folder segment.
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			updateStatus("文件名无效!");
			return;
		}
		updateStatus(null);
	}
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}
	public String getContainerName() {
		return pathText.getText();
	}
	/**
	 * The selected radio's data string gets a leading dot, for example ".database". When neither
	 * ontology nor database is selected, the result falls through to ".process".
	 */
	public String getSuffix() {
		if(ontologyButton.getSelection()){
			return "."+ontologyButton.getData().toString();
		} else if (databaseButton.getSelection()){
			return "."+databaseButton.getData().toString();
		}
		return "."+processButton.getData().toString();
	}
	public String getFileName() {
		return nameText.getText();
	}
}
