/*
 * Builds the wizard page that collects a target folder, a model name and a set of file kinds to
 * generate. Every edit of either text field re-runs validateInput, which sets the page's error
 * message and completion flag through updateStatus. The Browse button opens a container dialog
 * rooted at the BIZ path. After a pick, updateFileTypes enables either the procedure and mapping
 * checkboxes or the ontology and rule checkboxes, depending on whether the path ends in
 * ".database". The owning wizard reads the results through getContainerName, getFileName and
 * getFileTypes.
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

public class NewModelWizardPage extends WizardPage {
	private Text pathText;
	private Text nameText;
	/**
	 * Workbench selection passed in by the wizard; read only once, by initDefaults, to prefill the
	 * path.
	 */
	private ISelection selection;
	private Button ontologyButton;
	private Button procedureButton;
	private Button ruleButton;
	private Button mappingButton;
	/**
	 * Constructor for NewModelWizardPage.
	 * 
	 * @param selection
	 */
	public NewModelWizardPage(ISelection selection) {
		super("新建模型向导");
		setTitle("新建模型向导");
		setDescription("X5项目模型的相关设置。");
		this.selection = selection;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		// The root composite is handed to setControl at the end, and that call is what makes this
		// page's UI visible in the wizard.
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setFont(parent.getFont());
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
	
		Composite inner1 = new Composite(composite, SWT.NONE);
		GridLayout gl1 = new GridLayout();
		// Three columns hold the label, the path field and the Browse button in a single row.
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
		// Five columns fit the label and the four checkboxes on one row.
		gl3.numColumns = 5;
		inner3.setLayout(gl3);
		inner3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		label = new Label(inner3, SWT.NULL);
		label.setText("生成文件:");
		
		// 模型所支持的类型
		ontologyButton = new Button(inner3, SWT.CHECK);
		ontologyButton.setText("ontology");
		// The data value is the base name that getFileTypes joins with an extension, so changing
		// it changes the generated file names.
		ontologyButton.setData("ontology");
		
		ruleButton = new Button(inner3, SWT.CHECK);
		ruleButton.setLayoutData(new GridData());
		ruleButton.setText("rule");
		ruleButton.setData("rule");
		
		procedureButton = new Button(inner3, SWT.CHECK);
		procedureButton.setLayoutData(new GridData());
		procedureButton.setText("procedure");
		procedureButton.setData("procedure");
		
		mappingButton = new Button(inner3, SWT.CHECK);
		mappingButton.setText("mapping");
		mappingButton.setData("mapping");

		// 默认不可选
		ontologyButton.setEnabled(false);
		ruleButton.setEnabled(false);
		procedureButton.setEnabled(false);
		mappingButton.setEnabled(false);

		// initDefaults sets text through setText, which fires the modify listeners, so validation
		// already runs once here. The explicit call afterwards covers an empty selection path.
		// updateFileTypes must come after the path is filled in, or the checkboxes would stay
		// disabled.
		initDefaults();
		validateInput();
		updateFileTypes();
		
		setControl(composite);
	}	
	private void initDefaults() {
		// Only the first element of a structured selection is used. A selected file contributes
		// its parent folder, and a selected project or folder is used as is.
		if(selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if(obj instanceof IResource) {
				IContainer container;
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource) obj).getParent();
				pathText.setText(container.getFullPath().toString());
			}
		}
		nameText.setText("new_model");
	}
	private void browseContainer() {
		// The dialog is limited to the BIZ root. The validator gets ".database" and "ontology" and
		// is set before open().
		String[] paths = new String[] {StudioPlugin2.BIZ};
		CallavelContainerSelectionDialog dialog =
			new CallavelContainerSelectionDialog(getShell(), ResourcesPlugin.getWorkspace().getRoot(), false, paths, null, "选择功能模块");
		dialog.setValidator(new SelectionValidatorimpl(new String[]{".database", "ontology"}));
		if (dialog.open() == ContainerSelectionDialog.OK) {
			Object[] result = dialog.getResult();
			// Exactly one selection is accepted, and the result element is expected to be a Path.
			// Unlike typing into the field, browsing also refreshes which checkboxes are enabled.
			if (result.length == 1) {
				pathText.setText(((Path)result[0]).toString());
				updateFileTypes();
			}
		}
	}
	/**
	 * Ensures that both text fields are set.
	 */

	private void validateInput() {
		// The lookup runs before the empty check, but its result is only used after that check has
		// passed.
		IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(getContainerName()));
		String fileName = getFileName();
		if(getContainerName().length() == 0) {
			updateStatus("选择相应的模块");
			return;
		}
		// The member must exist and be a project or a folder. The workspace root or a file fails
		// the bitmask test and shows the same prompt.
		if (container == null || (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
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
		// A slash at index 0 is tolerated, so "/m" passes, but "a/b" or "a\b" finds a separator at
		// index 1 or later and is rejected.
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			updateStatus("File name must be valid");
			return;
		}
		int dotLoc = fileName.lastIndexOf('.');
		// An extension is optional, but if one is present it must be "ste", case-insensitively.
		// "m.STE" and "m" pass, while "m.txt" fails.
		if (dotLoc != -1) {
			String ext = fileName.substring(dotLoc + 1);
			if (!ext.equalsIgnoreCase("ste")) {
				updateStatus("文件的扩展名应该是 \"ste\"");
				return;
			}	
		}
		updateStatus(null);
	}
	private void updateStatus(String message) {
		setErrorMessage(message);
		// A null message clears the error and enables Finish. Any other message disables Finish.
		setPageComplete(message == null);
	}
	private void updateFileTypes(){
		String containerStr = getContainerName();
		if(containerStr == null || containerStr.equals("")){
			return;
		}else{
			// For example, "/proj/orders.database" enables procedure and mapping and clears
			// ontology and rule. Any other non-empty path does the reverse.
			if(containerStr.endsWith(".database")){
				ontologyButton.setEnabled(false);
				ruleButton.setEnabled(false);
				ontologyButton.setSelection(false);
				ruleButton.setSelection(false);
				procedureButton.setEnabled(true);
				mappingButton.setEnabled(true);
			}else {
				procedureButton.setEnabled(false);
				mappingButton.setEnabled(false);
				procedureButton.setSelection(false);
				mappingButton.setSelection(false);
				ontologyButton.setEnabled(true);
				ruleButton.setEnabled(true);
			}
		}
	}
	public String getContainerName() {
		return pathText.getText();
	}
	public String getFileName() {
		return nameText.getText();
	}
	/**
	 * Entries come in the fixed order ontology, procedure, rule, mapping, which differs from the
	 * on-screen order. For example, ontology plus rule gives ["ontology.m", "rule.m"]. The list is
	 * empty when nothing is checked.
	 */
	public ArrayList getFileTypes(){
		ArrayList list = new ArrayList();
		if(ontologyButton.getSelection()){
			list.add(ontologyButton.getData()+".m");
		}
		if(procedureButton.getSelection()){
			list.add(procedureButton.getData()+".ste");
		}
		
		if(ruleButton.getSelection()){
			list.add(ruleButton.getData()+".m");
		}
		if(mappingButton.getSelection()){
			list.add(mappingButton.getData()+".m");
		}
		return list;
	}
}
