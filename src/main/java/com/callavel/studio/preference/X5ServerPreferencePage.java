/*
 * Builds a server address page with a BIZ server URL and a report server URL. init seeds a blank
 * report_server_url preference from DocServerConfig. createContents reads the BIZ URL from
 * UiServerConfig and the report URL through DocServerConfig. Saving first handles a changed BIZ
 * URL: it writes the URL to UiServerConfig's store, sets it as UiServerConfig's UI server URL and
 * puts it into the business-server element of ReportServer's callavel.xml. After that, a Tomcat
 * configuration check and a non-blank report URL are required before the report URL is stored and
 * written to UIServer's callavel.xml and to DocServerConfig's file.
 */
package com.callavel.studio.preference;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.preference.config.DocServerConfig;
import com.callavel.studio.preference.config.UiServerConfig;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;
import com.callavel.studio.widgets.WidgetsUtil;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.jface.preference.IPreferenceStore;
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

/**
 * 服务器地址
 * 
 */
public class X5ServerPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Both fields are filled in createContents, and saveSettings reads them.
	 */
	private Text bizServerUrlText, reportServerUrlText;

	public X5ServerPreferencePage() {
		setTitle("服务器");
		setPreferenceStore(StudioPlugin2.getDefault().getPreferenceStore());
	}

	public void init(IWorkbench workbench) {
		IPreferenceStore preferenceStore = StudioPlugin2.getDefault()
				.getPreferenceStore();

		if (preferenceStore.getString("report_server_url")
				.trim().length() == 0) {
			preferenceStore.setValue("report_server_url",
					DocServerConfig.getReportServerUrl());
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		{
			// The layout is built first but set after the children are added. Its two columns
			// place each label beside its text.
			GridLayout layout = new GridLayout(2, false);
			{
				Label label = new Label(composite, SWT.NONE);
				label.setText("BIZ服务器地址：");
				bizServerUrlText = new Text(composite, SWT.BORDER);
				// The BIZ URL comes from UiServerConfig, not from the plugin store this page
				// registers.
				bizServerUrlText.setText(UiServerConfig.getBizServerUrl());
				bizServerUrlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			}
			{
				Label label = new Label(composite, SWT.NONE);
				label.setText("报表服务器地址：");
				reportServerUrlText = new Text(composite, SWT.BORDER);
				reportServerUrlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				// The report URL is read the same way as on the report server page, after init has
				// seeded it.
				String reportServerUrl = DocServerConfig.getPreferenceStoreValue("report_server_url");
				reportServerUrlText.setText(reportServerUrl);
			} // end of reportServerUrlText
			composite.setLayout(layout);
		}
		return composite;
	}
	
	@Override
	protected void performDefaults() {
		// Resets both texts only. Nothing is saved until Apply or OK.
		reportServerUrlText.setText("http://localhost:8080/ReportServer/reportservice");
		bizServerUrlText.setText("http://localhost:8080/BusinessServer/");
	}
	
	@Override
	protected void performApply() {
		performOk();
	}
	
	@Override
	public boolean performOk() {
		saveSettings();
		return true;
	}
	
	private void saveSettings() {
		String bizServerUrl = bizServerUrlText.getText();
		// An unchanged BIZ URL skips all three writes. This step runs before the Tomcat check, so
		// a changed BIZ URL is saved even if the method returns early below.
		if(!UiServerConfig.ps.getString("biz_server_url").equals(bizServerUrl)){
			UiServerConfig.ps.setValue("biz_server_url", bizServerUrl);
			UiServerConfig.setUiServerUrl(bizServerUrl);
			updateBusinessServerUrl(bizServerUrl);
		}
		
		IPreferenceStore preferenceStore = StudioPlugin2.getDefault().getPreferenceStore();
		String reportServerUrl = reportServerUrlText.getText();
		String tomcatFile = preferenceStore.getString("tomcatConfigFile");
		// Same check as on the report server page. For example, an empty setting shows the prompt,
		// and the report URL is then not saved.
		if(!new File(tomcatFile).exists()&&!tomcatFile.endsWith("server.xml")) {
			//配置tomcat文件
			WidgetsUtil.prompt(getShell(),"请先配置好tomcat！");
			return;
		}
		
		// A blank report URL returns here, and nothing about the report server is stored.
		if(reportServerUrl==null || "".equals(reportServerUrl.trim())) {
			return;
		}
		
		preferenceStore.setValue("report_server_url", reportServerUrl);
		DocServerConfig.setReportServerUrl(reportServerUrl);
		updateUiServerReportUrl(reportServerUrl);
		FileHelper.writeformatXMLFile(DocServerConfig.filePath, DocServerConfig.getUiServerCallavelDoc(), "UTF-8");
	}
	
	/**
	 * Sets the report-server element under root in the runtime's UIServer/WEB-INF/callavel.xml.
	 * Nothing is written when getXmlDocument returns null.
	 */
	private void updateUiServerReportUrl(String url){
		String filePath = StudioConfig.getRuntimePath()+"/UIServer/WEB-INF/callavel.xml";
		Document doc = FileHelper.getXmlDocument(filePath);
		if(doc!=null){
			Element el = (Element) doc.selectSingleNode("root/report-server");
			el.setText(url);
			FileHelper.writeformatXMLFile(filePath, doc, "UTF-8");
		}
	}
	
	/**
	 * Sets the business-server element under root in the runtime's
	 * ReportServer/WEB-INF/callavel.xml and writes the file back as UTF-8. Nothing is written when
	 * getXmlDocument returns null.
	 */
	private void updateBusinessServerUrl(String url){
		String filePath = StudioConfig.getRuntimePath()+"/ReportServer/WEB-INF/callavel.xml";
		Document doc = FileHelper.getXmlDocument(filePath);
		if(doc!=null){
			Element el = (Element) doc.selectSingleNode("root/business-server");
			el.setText(url);
			FileHelper.writeformatXMLFile(filePath, doc, "UTF-8");
		}
	}

}
