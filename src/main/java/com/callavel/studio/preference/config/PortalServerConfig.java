/*
 * Supplies the Portal server's addresses. The business server comes from the plugin preferences,
 * and the UI server comes from the runtime's PortalServer configuration file.
 */
package com.callavel.studio.preference.config;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import org.dom4j.Document;
import org.dom4j.Element;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Portal服务器配置：BIZ、UI服务器地址
 */
public class PortalServerConfig {
	public static IPreferenceStore ps = StudioPlugin2.getDefault().getPreferenceStore();
	public static final String BIZ_SERVER_URL = "biz_server_url";
	public static final String UI_SERVER_URL = "ui_server_url";

	public static String getBizServerUrl() {
		return ps.getString(BIZ_SERVER_URL);
	}

	/**
	 * Portal服务器所用的UI服务器地址：PortalServer/WEB-INF/callavel.xml 的 root/ui-server
	 */
	public static String getUiServerUrl() {
		// Parses the file on every call. When no document is returned, or root/ui-server is
		// absent, the result is an empty string.
		Document doc = FileHelper.getXmlDocument(StudioConfig.getRuntimePath() + "/PortalServer/WEB-INF/callavel.xml");
		Element e = doc == null ? null : (Element) doc.selectSingleNode("root/ui-server");
		return e == null ? "" : e.getTextTrim();
	}
}
