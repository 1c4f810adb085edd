/*
 * Eclipse preference page that edits the BIZ and UI server URLs, filling both fields from
 * PortalServerConfig when the page is built. OK and Apply both save through saveServerUrls. That
 * method writes a changed BIZ URL to both preference stores and to an open UI server page, writes
 * a changed UI URL, and then rewrites both URLs into callavel.xml under the runtime path.
 * Separately, config schedules a background job that walks dbConfigPath inside the BIZ workspace
 * project, creates missing folders, and writes the file dbconc.m with a JNDI connection string.
 */
package com.callavel.studio.preference;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.preference.config.PortalServerConfig;
import com.callavel.studio.preference.config.UiServerConfig;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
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

public class PortalPreference extends PreferencePage implements
		IWorkbenchPreferencePage {

	private Text uiServerUrlText;
	private Text bizServerUrlText;


	/**
	 * Walked one segment at a time by createDbConfig, which treats a segment named "dbconc.m" as
	 * the file to write.
	 */
	private final String dbConfigPath = "system/data/dbconc.m";
	private String dataSourceName = "";
	/**
	 * Project name given to getProject, made from a leading slash plus StudioPlugin2.BIZ.
	 */
	private final String bizProjectPath = "/" + StudioPlugin2.BIZ;
	private IProject project;

	public Text getBizUrlText() {
		return bizServerUrlText;
	}

	public PortalPreference() {

	}


	public Control createContents(Composite parent) {

		Composite contents = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.marginLeft = 10;
		layout.marginBottom = 60;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.numColumns = 2;
		contents.setLayout(layout);

		Label labelusername = new Label(contents, SWT.NONE);
		GridData data1= new GridData();
		labelusername.setLayoutData(data1);
		labelusername.setText("BIZ服务器地址：");
		
		bizServerUrlText= new Text(
				contents, SWT.BORDER);
		// Filled from the stored configuration each time the page is built, not from the defaults.
		bizServerUrlText.setText(PortalServerConfig.getBizServerUrl());

		GridData data = new GridData(SWT.FILL, GridData.CENTER, true, false);

		bizServerUrlText.setLayoutData(data);

		Label labelpassword = new Label(contents, SWT.NONE);
		labelpassword.setText("UI服务器地址：");

		uiServerUrlText = new Text(
				contents, SWT.BORDER);
		uiServerUrlText.setText(PortalServerConfig.getUiServerUrl());
		GridData data2 = new GridData(SWT.FILL, GridData.CENTER, true, false);

		uiServerUrlText.setLayoutData(data2);

		doNothing();

		return contents;
	}



	private void doNothing() {
	}

	public void init(IWorkbench workbench) {
	}

	protected void performDefaults() {
		// Only resets the text fields; nothing is stored until performOk runs.
		bizServerUrlText.setText("http://localhost:8080/BusinessServer/");
		uiServerUrlText.setText("http://localhost:8080/UIServer/");
	}

	protected void performApply() {
		// Apply and OK share one save path.
		performOk();
	}

	public boolean performOk() {
		saveServerUrls();
		return true;
	}

	// 开始处理数据库配置
	public void config(String dataSource) throws Exception {

		// Stored in a field because the connection string built next reads it from there.
		dataSourceName = dataSource;

		project = StudioPlugin2.getWorkspace().getRoot()
				.getProject(bizProjectPath);
		if (project == null) {
			throw new Exception("工程" + bizProjectPath + "不存在。");
		}

		// For example, dataSource "jdbc/app" gives (DB-CONNECTION :JNDI "java:comp/env/jdbc/app").
		final String configString = "(DB-CONNECTION :JNDI \"java:comp/env/"
				+ this.dataSourceName + "\")";

		// config returns right after scheduling; failures inside the job are only printed, and the
		// job always reports OK.
		Job job = new Job("正在修改系统数据源连接......") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// filename starts empty so that each path segment is added with a leading
					// slash.
					createDbConfig(project, monitor, "", dbConfigPath,
							configString);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					monitor.done();
				}
				return Status.OK_STATUS;
			}
		};

		job.schedule();
	}

	// 开始配置数据文件
	private void createDbConfig(IProject proj, IProgressMonitor monitor,
			String filename, String path, String configstring)
			throws CoreException {

		if (null == path)
			return;// 路径为空直接返回

		String configStr = configstring;// 配置字符串
		String sPath = "";
		String newPath = "";
		// Backslashes become slashes so that "system\data\dbconc.m" splits into system, data and
		// dbconc.m.
		sPath = path.replaceAll("\\\\", "/");
		String str[] = sPath.split("/");

		for (int i = 0; i < str.length; i++) {

			newPath = str[i];
			// Grows segment by segment, for example "/system", then "/system/data", then
			// "/system/data/dbconc.m".
			filename = filename + "/" + newPath;

			IResource resource = proj.findMember(filename);
			if (resource == null) {
				// A missing segment named dbconc.m is created as the file and ends the walk; any
				// other missing segment becomes a folder.
				if ("dbconc.m".equals(newPath)) {
					createDbFile(proj, filename, configStr, monitor);
					return; // 配置完成返回
				} else {
					createFolder(proj, filename, newPath, monitor);
				}
			} else {
				if (resource instanceof IFolder) {
					if (!resource.exists()) {
						createFolder(proj, filename, newPath, monitor);
					}
				} else if (resource instanceof IFile) {
					// An existing file is deleted before it is recreated, because IFile.create
					// fails when the file already exists.
					if (resource.exists()) {
						resource.delete(true, monitor);
					}
					createDbFile(proj, filename, configStr, monitor);
				}
			}
		}
	}

	private IPath createFolder(IProject project, String filename, String folder,
			IProgressMonitor monitor) throws CoreException {

		String path = filename;

		Path p = new Path(path);
		IFolder f = project.getFolder(p);
		// An existing folder is left as it is; create uses force and local both set to true.
		if (!f.exists()) {
			f.create(true, true, monitor);
		}
		return p;
	}

	// 配置数据文件
	private void createDbFile(IProject project, String filename,
			String configstr, IProgressMonitor monitor) throws CoreException {
		String path = filename;
		Path filepath = new Path(path);

		IFile filedb = project.getFile(filepath);
		InputStream is = openContentStream(configstr);
		filedb.create(is, true, monitor);

		// Refreshes only this file, with depth zero.
		filedb.refreshLocal(IResource.DEPTH_ZERO, monitor);
	}

	// 文件信息写到流里
	public InputStream openContentStream(String configstr) throws CoreException {
		StringBuffer sbuffre = new StringBuffer();

		sbuffre.append(configstr);
		byte[] bytes = null;
		try {
			// Encodes as UTF-8 and falls back to the platform default charset only if UTF-8 is
			// reported as unsupported.
			bytes = sbuffre.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bytes = sbuffre.toString().getBytes();
		}
		InputStream source = new ByteArrayInputStream(bytes);
		return source;
	}


	private void saveServerUrls() {
		String bizUrl = bizServerUrlText.getText();
		String uiUrl = uiServerUrlText.getText();
		// The BIZ URL is written only when it differs from the stored value; it is then copied to
		// UiServerConfig and to the UI server page's field so the two pages agree.
		if (!PortalServerConfig.ps
				.getString("biz_server_url").equals(bizUrl)) {
			PortalServerConfig.ps.setValue("biz_server_url",
					bizUrl);

			UiServerConfig.ps.setValue("biz_server_url",
					bizUrl);


			UiServerPreference uiPage = (UiServerPreference) X5PreferenceConfig.getPreferencePage("com.callavel.x5.preference.UiServerPreference");
			// The UI server page may not exist yet, in which case only the stores are updated.
			if (uiPage != null) {
				uiPage.getBizServerUrlText().setText(bizUrl);
			}
		}

		if (!PortalServerConfig.ps
				.getString("ui_server_url").equals(uiUrl)) {
			PortalServerConfig.ps.setValue("ui_server_url",
					uiUrl);
		}

		// callavel.xml is rewritten on every save, even when neither URL changed.
		updateCallavelXml();
	}

	private void updateCallavelXml(){
		String callavelXmlPath = StudioConfig.getRuntimePath() + "/PortalServer/WEB-INF/callavel.xml";
		File callavelXml = new File(callavelXmlPath);
		// If the runtime has no callavel.xml, the method returns silently.
		if(!callavelXml.exists()){
			return;
		}
		try {
			Document document = FileHelper.getDocumentByPath(callavelXml, "UTF-8");
			Element root = document.getRootElement();
			Element businessServer = (Element) root.selectSingleNode("business-server");
			// A missing element is added under the root; its text is then set to the current field
			// value.
			if(businessServer == null){
				businessServer = root.addElement("business-server");
			}
			businessServer.setText(bizServerUrlText.getText());
			Element uiServer = (Element) root.selectSingleNode("ui-server");
			if(uiServer == null){
				uiServer = root.addElement("ui-server");
			}
			uiServer.setText(uiServerUrlText.getText());
			// Written back as UTF-8; any exception is printed and swallowed, so performOk still
			// returns true.
			FileHelper.writeformatXMLFile(callavelXmlPath, document, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
