package com.callavel.studio.preference.config;

import com.callavel.studio.StudioPlugin2;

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

	public static String getUiServerUrl() {
		return ps.getString(UI_SERVER_URL);
	}
}
