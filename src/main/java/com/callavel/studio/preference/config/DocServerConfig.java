/*
 * Reads and writes the document-server and report-server settings held in the UI server's
 * callavel.xml under the runtime path, and exposes a shared Eclipse preference store for other
 * keys. Every getter and setter re-reads the file on each call, and every setter writes the whole
 * document back at once, so nothing is cached between calls. When the document cannot be loaded
 * (null), getters return an empty string and setters do nothing.
 */
package com.callavel.studio.preference.config;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jface.preference.IPreferenceStore;

public class DocServerConfig {
	/**
	 * Fetched when the class loads, so the plugin must already be started before any member of
	 * this class is used.
	 */
	public static IPreferenceStore ps = StudioPlugin2.getDefault().getPreferenceStore();
	public static final String DOC_SERVER_URL = "doc_server_url";
	public static final String DOC_SERVER_USER = "doc_server_user";
	public static final String DOC_SERVER_PSW = "doc_server_psw";
	public static final String DOC_SERVER_URL_DEFAULT = "http://localhost:9263";
	public static final String DOC_SERVER_USER_DEFAULT = "";
	public static final String DOC_SERVER_PSW_DEFAULT = "";
	public static final String REPORT_SERVER_URL = "report_server_url";
	public static final String REPORT_SERVER_DEPLOY_YES_NO = "report_server_deploy_yes_no";
	
	public static final String REPORT_SERVER_URL_DEFAULT = "http://localhost:8080/ReportServer/reportservice";
	
	/**
	 * Mutable static path; changing it redirects every later read and write made by this class.
	 */
	public static String filePath = StudioConfig.getRuntimePath() + "/UIServer/WEB-INF/callavel.xml";
	
	static public Document getUiServerCallavelDoc()
	{
		String path = filePath;
		Document doc = FileHelper.getXmlDocument(path);
		return doc;
	}
	
	public static String getPreferenceStoreValue(String key) {
		return ps.getString(key);
	}
	
	/**
	 * Creates document-server under root if it is absent; if root itself is missing, the method
	 * returns without writing the file.
	 */
	public static void setDocServerUrl(String value)
	{
		Document doc = getUiServerCallavelDoc();
		if(doc != null)
		{
			Element e = (Element) doc.selectSingleNode("root/document-server");
			if(e == null)
			{
				Element root = (Element) doc.selectSingleNode("root");
				if(root == null)
					return;
				e = root.addElement("document-server");
			}
			e.setText(value);
			FileHelper.writeformatXMLFile(filePath, doc, "UTF-8");
		}
	}
	
	public static String getDocServerUrl()
	{
		String ret = "";
		Document doc = getUiServerCallavelDoc();
		if(doc != null)
		{
			Element e = (Element) doc.selectSingleNode("root/document-server");
			if(e == null)
				return "";
			ret = e.getText();
		}
		
		return ret;
	}
	
	/**
	 * Returns null, not an empty string, when document-server exists but has no user attribute.
	 */
	public static String getDocServerUser()
	{
		String ret = "";
		Document doc = getUiServerCallavelDoc();
		if(doc != null)
		{
			Element e = (Element) doc.selectSingleNode("root/document-server");
			if(e == null)
				return "";
			ret = e.attributeValue("user");
		}
		return ret;
	}
	
	/**
	 * When the user attribute is absent it is added to document-server, which must already exist;
	 * setDocServerUrl creates that element, so on a fresh file call it first.
	 */
	public static void setDocServerUser(String value)
	{
		Document doc = getUiServerCallavelDoc();
		if(doc != null)
		{
			Attribute e = (Attribute) doc.selectSingleNode("root/document-server/@user");
			if(e == null)
				((Element) doc.selectSingleNode("root/document-server")).addAttribute("user", value);
			else
				e.setValue(value);
			FileHelper.writeformatXMLFile(filePath, doc, "UTF-8");
		}
	}
	
	public static String getDocServerPsw()
	{
		String ret = "";
		Document doc = getUiServerCallavelDoc();
		if(doc != null)
		{
			Attribute e = (Attribute) doc.selectSingleNode("root/document-server/@password");
			if(e == null)
				return "";
			ret = e.getValue();
		}
		return ret;
	}
	
	public static void setDocServerPsw(String value)
	{
		Document doc = getUiServerCallavelDoc();
		if(doc != null)
		{
			Attribute e = (Attribute) doc.selectSingleNode("root/document-server/@password");
			if(e == null)
				((Element) doc.selectSingleNode("root/document-server")).addAttribute("password", value);
			else
				e.setValue(value);
			FileHelper.writeformatXMLFile(filePath, doc, "UTF-8");
		}
	}
	
	/**
	 * root.element finds only a direct child, which matches the root/report-server path read by
	 * getReportServerUrl.
	 */
	public static void setReportServerUrl(String value)
	{
		Document doc = getUiServerCallavelDoc();
		if(doc != null)
		{
			Element root = (Element) doc.selectSingleNode("root");
			if(root == null)
				return;
			Element rpUrl = root.element("report-server");
			if(rpUrl == null)
			{
				rpUrl = DocumentHelper.createElement("report-server");
				root.add(rpUrl);
				
			}
			rpUrl.setText(value);
			FileHelper.writeformatXMLFile(filePath, doc, "UTF-8");
		}
	}
	
	public static String getReportServerUrl()
	{
		String ret = "";
		Document doc = getUiServerCallavelDoc();
		if(doc != null)
		{
			Element e = (Element) doc.selectSingleNode("root/report-server");
			if(e == null)
				return "";
			ret = e.getText();
		}
		
		return ret;
	}
	
	/**
	 * Writes the file back with its current contents, which only reformats it; a null document is
	 * passed on unchanged.
	 */
	public static void doApply()
	{
		Document doc = getUiServerCallavelDoc();
		
		FileHelper.writeformatXMLFile(filePath, doc, "UTF-8");
	}
	
}
