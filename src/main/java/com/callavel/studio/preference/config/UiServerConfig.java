/*
 * Reads a business-server address from the plugin preferences, and reads or writes the
 * business-server element of the UI server's callavel.xml.
 */
package com.callavel.studio.preference.config;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * UI服务器配置：UIServer/WEB-INF/callavel.xml 中的BIZ服务器地址
 */
public class UiServerConfig {
	public static IPreferenceStore ps = StudioPlugin2.getDefault().getPreferenceStore();
	public static final String BIZ_SERVER_URL = "biz_server_url";

	private static String getCallavelXmlPath() {
		return StudioConfig.getUIServerPath() + "/WEB-INF/callavel.xml";
	}

	public static String getBizServerUrl() {
		return ps.getString(BIZ_SERVER_URL);
	}

	/**
	 * UI服务器所用的BIZ服务器地址 root/business-server
	 */
	public static String getUiServerUrl() {
		// Returns the trimmed text of root/business-server, or an empty string when no document is
		// returned or the element is absent.
		Document doc = FileHelper.getXmlDocument(getCallavelXmlPath());
		if (doc == null) {
			return "";
		}
		Element e = (Element) doc.selectSingleNode("root/business-server");
		if (e == null) {
			return "";
		}
		return e.getTextTrim();
	}

	/**
	 * 写入UI服务器所用的BIZ服务器地址
	 */
	public static void setUiServerUrl(String url) {
		// Does nothing when no document is returned. Otherwise it creates business-server under
		// the root if needed, sets its text and writes the whole file back formatted as UTF-8.
		String path = getCallavelXmlPath();
		Document doc = FileHelper.getXmlDocument(path);
		if (doc == null) {
			return;
		}
		Element root = doc.getRootElement();
		Element e = root.element("business-server");
		if (e == null) {
			e = root.addElement("business-server");
		}
		e.setText(url);
		FileHelper.writeformatXMLFile(path, doc, "UTF-8");
	}
}
