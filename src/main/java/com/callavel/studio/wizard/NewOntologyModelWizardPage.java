package com.callavel.studio.wizard;

import java.util.HashMap;
import java.util.Map;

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

public class NewOntologyModelWizardPage extends WizardPage {
	private Text containerText;

	private Text fileNameText;

	// 引用的模型（model.config.xml由NewBizFileModelCfgUtil生成，本页不另外选择）
	private Map include = new HashMap();

	private ISelection selection;

	public NewOntologyModelWizardPage(ISelection selection) {

		super("Ontology文件");
		setTitle("Ontology文件");
		setDescription("创建一个新的Ontology文件。");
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
		initFields();
		validate();
		setControl(container);
	}

	private void initFields() {
		if (selection != null && !selection.isEmpty()
				&& selection instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection) selection;
			Object obj = ssel.getFirstElement();
			if (obj instanceof IResource) {
				IContainer container;
				if (obj instanceof IContainer)
					container = (IContainer) obj;
				else
					container = ((IResource) obj).getParent();
				containerText.setText(container.getFullPath().toString());
			}
		}
		fileNameText.setText("new_ontology");
		fileNameText.setFocus();
		fileNameText.selectAll();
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
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0) {
			updateStatus("File name must be valid");
			return;
		}
		int dotLoc = fileName.indexOf('.');
		if (dotLoc != -1) {
			String ext = fileName.substring(dotLoc + 1);
			if (ext.equalsIgnoreCase("ontology.m") == false) {
				updateStatus("文件的扩展名应该是 \"ontology.m\"");
				return;
			}
		}
		updateStatus(null);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	public String getContainerName() {
		return containerText.getText();
	}

	public String getFileName() {
		return fileNameText.getText();
	}

	public Map getInclude() {
		return include;
	}
}
