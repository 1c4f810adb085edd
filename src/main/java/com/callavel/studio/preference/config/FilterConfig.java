/*
 * Reads and writes the model resource filter settings in the plugin's shared preference store.
 */
package com.callavel.studio.preference.config;

import com.callavel.studio.StudioPlugin2;

import java.io.IOException;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * 模型资源过滤设置
 */
public class FilterConfig {
	/**
	 * The store is fetched once, when the class loads, and every method shares it.
	 */
	public static IPreferenceStore ps = StudioPlugin2.getDefault().getPreferenceStore();
	// 选中的过滤类型，逗号分隔
	public static final String FILTERS = "resource_filters";
	// 自定义过滤，逗号分隔
	public static final String CUSTOM_FILTERS = "resource_custom_filters";
	// 是否已经设置过过滤
	public static final String CONFIG_FLAG = "resource_filter_configed";

	public static String getCostomFilters() {
		return ps.getString(CUSTOM_FILTERS);
	}

	public static void setCustomFilters(String filters) {
		ps.setValue(CUSTOM_FILTERS, filters);
	}

	/**
	 * setFilters and setCustomFilters only change the store in memory; setConfigFlag is the call
	 * that saves.
	 */
	public static void setFilters(String filters) {
		ps.setValue(FILTERS, filters);
	}

	/**
	 * 标记已设置过滤，并保存参数
	 */
	public static void setConfigFlag() {
		ps.setValue(CONFIG_FLAG, true);
		try {
			((IPersistentPreferenceStore) ps).save();
		} catch (IOException e) {
			// A failed save is only printed, so the caller gets no signal.
			e.printStackTrace();
		}
	}
}
