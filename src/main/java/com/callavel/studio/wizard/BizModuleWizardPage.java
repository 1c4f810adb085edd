/*
 * Builds a one-page form for naming a new business module and choosing a datasource, and hands
 * both values to the owning wizard through the getters. The datasource combo is filled once from
 * the instances in a DatasourceModel created in the constructor. Only the name is validated: each
 * edit re-runs validateName, which reports through updateStatus, so the page stays incomplete
 * until a valid name is typed.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.preference.config.DatasourceModel;

import org.dom4j.Element;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BizModuleWizardPage extends WizardPage {

	private Combo datasourceCombo;
	private Text bizModuleNameText;
	private DatasourceModel datasourceModel;
	
	public BizModuleWizardPage() {
		super("新建业务模块向导");
		setTitle("业务模块");
		setDescription("创建新的业务模块。");
		datasourceModel = new DatasourceModel();
	}
	@Override
	public void createControl(Composite parent) {
		Composite container= new Composite(parent, SWT.NULL);
		setControl(container);		
		GridLayout layout= new GridLayout();
		layout.numColumns= 2;
		container.setLayout(layout);
		Label label;
		GridData gd;
		
		label= new Label(container, SWT.NULL);
		gd= new GridData();
		label.setLayoutData(gd);		
		label.setText("业务模块名称：");
		
		bizModuleNameText= new Text(container, SWT.BORDER);
		gd= new GridData(SWT.FILL, SWT.CENTER, true, false);
		bizModuleNameText.setLayoutData(gd);
		bizModuleNameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validateName();
			}
		});
		
		label= new Label(container, SWT.NULL);
		label.setText("数据源名称：");
		
		// Style SWT.NULL does not set READ_ONLY, so the combo stays editable and getDatasource may
		// return typed text that is not one of the listed names.
		datasourceCombo= new Combo(container, SWT.NULL);
		gd= new GridData(SWT.FILL, SWT.CENTER, true, false);
		datasourceCombo.setLayoutData(gd);
		fillDatasources();
		
		// The page starts incomplete; only edits to the name change completion, and the datasource
		// choice never does.
		setPageComplete(false);
	}

	private void fillDatasources() {
		// Each instance element adds its dsName attribute as one entry, in the order the model
		// returns them.
		for (Element e : datasourceModel.getDatasourceInstances()) {
			String dsName = e.attributeValue("dsName");
			datasourceCombo.add(dsName);
		}
	}
	private void validateName() {
		String text = bizModuleNameText.getText();
		if(text.length()==0||text.equals("")){
			updateStatus("业务模块名称是空的。");
			return;
		}
		// Accepts an ASCII identifier-like name: a letter, '_' or '$' first, then letters, digits,
		// '_' or '$'; for example "order_1" passes, while "1order" and "my-module" fail.
		if(!text.matches("[a-zA-Z_$][a-zA-Z0-9_$]*")){
			updateStatus("业务模块名称无效。业务模块名称“"+text+"”是无效标识");
			return;
		}
		updateStatus(null);

	}
	
	/**
	 * 设置页面状态,message如果为null则是完成
	 */
	public void updateStatus(String message) {
		// A null message clears the error line and marks the page complete; any text shows as an
		// error and blocks finishing.
		setErrorMessage(message);
		setPageComplete(message == null);
	}
	
	public String getBizModuleText(){
		return bizModuleNameText.getText();
	}
	
	public String getDatasource() {
		return datasourceCombo.getText();
	}
}
