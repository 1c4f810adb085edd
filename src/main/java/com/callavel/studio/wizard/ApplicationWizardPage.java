/*
 * Collects a new application's name and, outside open-source mode, a datasource name on a JFace
 * wizard page. createControl builds a two-column grid, and every edit of the name text runs
 * validateAppName, which reports through updateStatus. updateStatus shows the message as an error
 * and marks the page complete only when the message is null. The page starts incomplete, so the
 * wizard cannot finish until a valid name is typed. The getters read the widgets' current text.
 */
package com.callavel.studio.wizard;

import com.callavel.studio.preference.config.DatasourceModel;
import com.callavel.studio.util.StudioConfig;

import java.util.Iterator;
import java.util.List;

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

/**
 * "新建应用" 向导中的页面
 */

public class ApplicationWizardPage extends WizardPage {
	private Combo datasourceCombo;
	private Text appNameText;
	private DatasourceModel datasourceModel;

	/**
	 * 构造函数.
	 */
	public ApplicationWizardPage() {
		super("新建应用向导");
		setTitle("应用");
		setDescription("创建新的应用。");
		datasourceModel = new DatasourceModel();
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);

		Label projectLabel = new Label(container, SWT.NULL);
		projectLabel.setLayoutData(new GridData());
		projectLabel.setText("应用名称：");
		appNameText = new Text(container, SWT.BORDER);
		appNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		appNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateAppName();
			}
		});

		// 非开源版本才提供数据源选择
		if(!StudioConfig.isOpenSourceMode()){
			Label providerLabel = new Label(container, SWT.NULL);
			providerLabel.setText("数据源：");
			// Created only in this branch, so the field stays null in open-source mode, which
			// getDatasource checks for.
			datasourceCombo = new Combo(container, SWT.NULL);
			datasourceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			this.loadDatasources();
		}

		// Nothing has been validated yet, because the modify listener fires only on later edits.
		setPageComplete(false);
	}

	/**
	 * 加载数据源.
	 */
	private void loadDatasources() {
		List<Element> datasources = this.datasourceModel
				.getDatasourceInstances();
		Iterator<Element> it = datasources.iterator();
		while (it.hasNext()) {
			Element ds = (Element) it.next();
			String text = ds.attributeValue("dsName");
			this.datasourceCombo.add(text);
		}
		// Selects the first entry only when there is one, so an empty list leaves the combo blank.
		if (datasources.size() > 0)
			this.datasourceCombo.select(0);
	}

	/**
	 * 输入信息校验
	 */
	private void validateAppName() {
		String appName = this.appNameText.getText();
		if (appName.length() == 0 || appName.equals("")) {
			updateStatus("应用名称是空的。");
			return;
		}

		boolean match = false;
		// The name must start with a letter, underscore or dollar and continue with those or
		// digits. For example, "my_app1" passes, while "1app" and "my-app" fail.
		match = appName.matches("[a-zA-Z_$][a-zA-Z0-9_$]*");
		if (!match) {
			updateStatus("应用名称无效。" + "应用名称“" + appName + "”" + "是无效标识");
			return;
		}
		updateStatus(null);
	}

	/**
	 * Shows the message as error; the page is complete only when there is none.
	 */
	public void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	public String getAppText() {
		return this.appNameText.getText();
	}

	public String getDatasource() {
		// Returns an empty string when the combo was never built.
		if (this.datasourceCombo == null)
			return "";
		return this.datasourceCombo.getText();
	}
}
