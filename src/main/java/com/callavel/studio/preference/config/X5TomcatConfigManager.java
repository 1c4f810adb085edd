/*
 * Edits a Tomcat server.xml with dom4j. It rewrites the Resource entries of the BusinessServer and
 * DocServer contexts from the data-source model, and it adds or removes the ReportServer context.
 * Contexts are found by their docBase value. Each call reads the file, changes the tree and writes
 * it back.
 */
package com.callavel.studio.preference.config;

import com.callavel.studio.util.EnDecipher;
import com.callavel.studio.util.FileHelper;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 把数据源、报表服务配置写入tomcat的server.xml
 * 各服务的Context形如 <Context path="/BusinessServer" docBase="../../runtime/BusinessServer">
 */
public class X5TomcatConfigManager {
	public static final String BUSINESS_SERVER_DOCBASE = "../../runtime/BusinessServer";
	public static final String DOC_SERVER_DOCBASE = "../../runtime/DocServer";
	public static final String REPORT_SERVER_DOCBASE = "../../runtime/ReportServer";
	public static final String REPORT_SERVER_PATH = "/ReportServer";

	private static X5TomcatConfigManager instance;
	private DatasourceModel dsModel;

	private X5TomcatConfigManager() {
	}

	/**
	 * Returns a lazily created shared instance. setDsModel must be called before
	 * applyConfiguration reaches a context, because setResources reads dsModel.
	 */
	public static X5TomcatConfigManager getInstance() {
		if (instance == null) {
			instance = new X5TomcatConfigManager();
		}
		return instance;
	}

	public void setDsModel(DatasourceModel dsModel) {
		this.dsModel = dsModel;
	}

	/**
	 * 业务数据源写入BusinessServer的Context，文档数据源写入DocServer的Context（JNDI: java:comp/env/数据源名）
	 */
	public void applyConfiguration(String tomcatConfigFile) {
		Document doc = FileHelper.getXmlDocument(tomcatConfigFile);
		// When no document is returned, nothing is written.
		if (doc == null) {
			return;
		}
		Element bizContext = getContext(doc, BUSINESS_SERVER_DOCBASE);
		if (bizContext != null) {
			setResources(bizContext, dsModel.getDatasourceInstances());
		}
		Element docContext = getContext(doc, DOC_SERVER_DOCBASE);
		if (docContext != null) {
			setResources(docContext, dsModel.getDatasourceDocInstances());
		}
		// The file is rewritten even when neither context exists, which reformats it.
		FileHelper.writeformatXMLFile(tomcatConfigFile, doc, "UTF-8");
	}

	/**
	 * 本地部署报表服务：加上或去掉ReportServer的Context
	 */
	public void configReportServer(String tomcatConfigFile, boolean localDeploy) {
		Document doc = FileHelper.getXmlDocument(tomcatConfigFile);
		if (doc == null) {
			return;
		}
		Element context = getContext(doc, REPORT_SERVER_DOCBASE);
		// Adds the context only when deploying locally and it is absent, and removes it only when
		// not local and it is present. In the other two cases the tree is unchanged but still
		// written out.
		if (localDeploy && context == null) {
			// The new context goes under the first Server/Service/Engine/Host.
			Element host = (Element) doc.selectSingleNode("Server/Service/Engine/Host");
			context = host.addElement("Context");
			context.addAttribute("path", REPORT_SERVER_PATH);
			context.addAttribute("docBase", REPORT_SERVER_DOCBASE);
			context.addAttribute("reloadable", "false");
		} else if (!localDeploy && context != null) {
			context.getParent().remove(context);
		}
		FileHelper.writeformatXMLFile(tomcatConfigFile, doc, "UTF-8");
	}

	private Element getContext(Document doc, String docBase) {
		// docBase is spliced into an XPath string literal, so it must not contain an apostrophe.
		return (Element) doc.selectSingleNode("//Context[@docBase='" + docBase + "']");
	}

	// 用数据源实例替换Context下原有的Resource
	private void setResources(Element context, List<Element> datasources) {
		// Old Resource children are removed first, so applying twice replaces the entries instead
		// of duplicating them.
		List olds = context.elements("Resource");
		for (int i = 0; i < olds.size(); i++) {
			context.remove((Element) olds.get(i));
		}
		for (Element ds : datasources) {
			String password = ds.attributeValue(DatasourceModel.PASSWORD);
			if (password != null && !password.equals("")) {
				// A non-empty stored password goes through EnDecipher.decipher before it is
				// written, and a null password is written as empty.
				password = EnDecipher.decipher(password);
			}
			Element resource = context.addElement("Resource");
			resource.addAttribute("name", ds.attributeValue(DatasourceModel.DS_NAME));
			resource.addAttribute("auth", "Container");
			resource.addAttribute("type", "javax.sql.DataSource");
			resource.addAttribute("driverClassName", ds.attributeValue(DatasourceModel.DRIVER));
			resource.addAttribute("url", dsModel.getUrl(ds));
			resource.addAttribute("username", ds.attributeValue(DatasourceModel.USER));
			resource.addAttribute("password", password == null ? "" : password);
			// Every data source gets the same fixed pool settings.
			resource.addAttribute("maxActive", "20");
			resource.addAttribute("maxIdle", "10");
			resource.addAttribute("maxWait", "-1");
		}
	}
}
