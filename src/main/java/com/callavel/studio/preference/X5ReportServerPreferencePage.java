/*
 * Builds a report server page with a URL field and a yes/no radio pair for local deployment. init
 * seeds the report_server_url preference from DocServerConfig when it is blank, and createContents
 * then shows that URL together with the stored deploy flag. Saving first stores the deploy flag.
 * It then stops with a prompt if the Tomcat configuration setting fails its check. Otherwise it
 * passes the flag to X5TomcatConfigManager, and when the URL is not blank it stores the URL, hands
 * it to DocServerConfig and rewrites DocServerConfig's XML file.
 */
package com.callavel.studio.preference;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.preference.config.DocServerConfig;
import com.callavel.studio.preference.config.X5TomcatConfigManager;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.widgets.WidgetsUtil;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class X5ReportServerPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	
	private Text reportServerUrlText;
	/**
	 * Both radios sit in one group, so SWT keeps only one selected. saveSettings reads only the
	 * yes button.
	 */
	private Button localDeployYesButton, localDeployNoButton;

	public X5ReportServerPreferencePage() {
		setPreferenceStore(StudioPlugin2.getDefault().getPreferenceStore());
	}
	
	protected Control createContents(Composite parent) {

		initializeDialogUnits(parent);
		
		// init runs before createContents, so a blank URL has already been replaced with
		// DocServerConfig's value by this point.
		String reportServerUrl = DocServerConfig.getPreferenceStoreValue("report_server_url");
		boolean localDeployYes = StudioPlugin2.getDefault().getPreferenceStore().getBoolean("report_server_deploy_yes_no");
		
		Composite pComp = new Composite(parent, SWT.NONE);
		// A FillLayout makes the inner grid composite fill the whole page.
		pComp.setLayout(new FillLayout());
		pComp.setFont(parent.getFont());
		
		Composite composite = new Composite(pComp,SWT.NONE);
		composite.setLayout(new GridLayout());
		
		Group urlGroup = new Group(composite, SWT.NONE);
		urlGroup.setText("URL");
		urlGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout l = new GridLayout();
		l.numColumns = 2;
		urlGroup.setLayout(l);
		
		new Label(urlGroup,SWT.NONE).setText("报表服务器地址：");
		reportServerUrlText = new Text(urlGroup, SWT.BORDER);
		reportServerUrlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		reportServerUrlText.setText(reportServerUrl);
		
		Group reportGroup = new Group(composite, SWT.NONE);
		reportGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		reportGroup.setText("本地部署");
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 2;
		reportGroup.setLayout(layout2);
		
		localDeployYesButton = new Button(reportGroup, SWT.RADIO);
		localDeployYesButton.setText("是");
		localDeployYesButton.setSelection(localDeployYes);

		localDeployNoButton = new Button(reportGroup, SWT.RADIO);
		localDeployNoButton.setText("否");
		// "No" is set to the opposite of "yes", so exactly one radio starts selected.
		localDeployNoButton.setSelection(!localDeployYes);
		
		return pComp;
	}

	public void init(IWorkbench workbench) {
		IPreferenceStore preferenceStore = StudioPlugin2.getDefault().getPreferenceStore();
		
		// Trimming makes a whitespace-only URL count as empty, so it gets seeded too.
		if(preferenceStore.getString("report_server_url").trim().length() == 0) {
			preferenceStore.setValue("report_server_url", DocServerConfig.getReportServerUrl());
		}
	}
	
	/**
	 * Only the URL text is reset. The radios and the store are left as they are until Apply or OK.
	 */
	protected void performDefaults() {
		reportServerUrlText.setText("http://localhost:8080/ReportServer/reportservice");
	}
	
	/**
	 * Apply goes through performOk, so both buttons share saveSettings.
	 */
	protected void performApply() {
		performOk();
	}
	
	public boolean performOk() {
		saveSettings();
		return true;
	}
	
	private void saveSettings() {
		IPreferenceStore preferenceStore = StudioPlugin2.getDefault().getPreferenceStore();
		String reportServerUrl = reportServerUrlText.getText();
		boolean localDeployYes = localDeployYesButton.getSelection();
		
		// The deploy flag is stored before the Tomcat check. It is therefore kept even when the
		// save stops below.
		preferenceStore.setValue("report_server_deploy_yes_no", localDeployYes);
		
		String tomcatFile = preferenceStore.getString("tomcatConfigFile");
		
		// The save stops only when the file is missing and the name does not end in server.xml.
		// For example, an empty setting fails both tests and shows the prompt.
		if(!new File(tomcatFile).exists()&&!tomcatFile.endsWith("server.xml")) {
			//配置tomcat文件
			WidgetsUtil.prompt(getShell(),"请先配置好tomcat！");
			return;
		}
		
		// Runs whether or not the URL is blank, once the Tomcat check has passed.
		X5TomcatConfigManager.getInstance().configReportServer(tomcatFile, localDeployYes);
		
		// A blank URL leaves the stored URL and the XML file unchanged.
		if(reportServerUrl==null || "".equals(reportServerUrl.trim())) {
			return;
		}
		
		// The URL is stored first, then set on DocServerConfig, and only then is the file written,
		// so the write comes after the update.
		preferenceStore.setValue("report_server_url", reportServerUrl);
		DocServerConfig.setReportServerUrl(reportServerUrl);
		FileHelper.writeformatXMLFile(DocServerConfig.filePath, DocServerConfig.getUiServerCallavelDoc(), "UTF-8");
	}
	
}
