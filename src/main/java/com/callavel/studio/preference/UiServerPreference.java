/*
 * Preference page for the business server URL. The field is filled from UiServerConfig when the
 * page is built. On OK or Apply, a changed URL is stored under biz_server_url in UiServerConfig.ps
 * and also passed to UiServerConfig.setUiServerUrl. Defaults only refill the field with a local
 * URL.
 */
package com.callavel.studio.preference;

import com.callavel.studio.preference.config.UiServerConfig;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class UiServerPreference extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Returns null until createContents has built the field.
	 */
	public Text getBizServerUrlText() {
		return bizServerUrlText;
	}

	private Text bizServerUrlText;

	public UiServerPreference() {
		setTitle("UI服务器配置");
	}

	public Control createContents(Composite parent) {

		Composite contents = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginTop = 10;
		layout.marginRight = 10;
		layout.marginLeft = 10;
		layout.marginBottom = 60;
		contents.setLayout(layout);

		Label serverLabel = new Label(contents, SWT.NONE);
		serverLabel.setText("BIZ服务器地址：");
		bizServerUrlText = new Text(contents, SWT.BORDER);
		bizServerUrlText.setText(UiServerConfig.getBizServerUrl());
		GridData data = new GridData(SWT.FILL, GridData.CENTER, true, false);

		bizServerUrlText.setLayoutData(data);

		return contents;
	}

	public void init(IWorkbench workbench) {
	}

	protected void performDefaults() {
		// Nothing is stored here; the default takes effect only after OK or Apply.
		bizServerUrlText.setText("http://localhost:8080/BusinessServer/");
	}

	protected void performApply() {
		// Apply reuses the OK path, so both save the same way.
		performOk();
	}

	public boolean performOk() {
		saveBizServerUrl();
		return true;
	}

	private void saveBizServerUrl() {
		String url = bizServerUrlText.getText();
		// An unchanged URL skips both the store write and the setUiServerUrl call.
		if (!UiServerConfig.ps.getString("biz_server_url")
				.equals(url)) {
			UiServerConfig.ps.setValue("biz_server_url", url);

			// Passes the new URL on to UiServerConfig as well as storing it in the preference
			// store.
			UiServerConfig.setUiServerUrl(url);
		}
	}

}
