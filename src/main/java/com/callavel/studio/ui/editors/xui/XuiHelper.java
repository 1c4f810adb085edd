/*
 * Keeps one list data source per name in a static map shared by every caller. The first request
 * for a name creates a StaticListDataSource, and later requests return that same instance.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.ui.editors.xui.datasource.AbstractListDataSource;
import com.callavel.studio.ui.editors.xui.datasource.StaticListDataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * xui编辑器的辅助方法
 */
public class XuiHelper {

	private static Map<String, AbstractListDataSource> listDataSources = new HashMap<String, AbstractListDataSource>();

	/**
	 * 取下拉列表的数据源(dataSource.xml中按名称定义的静态列表)，同名数据源只创建一次
	 * 
	 * @param dsName 数据源名称
	 * @param dsParams 数据源参数
	 */
	@SuppressWarnings("unchecked")
	public static AbstractListDataSource getListDataSource(String dsName, Map dsParams) {
		AbstractListDataSource dataSource = listDataSources.get(dsName);
		if (dataSource == null) {
			dataSource = new StaticListDataSource();
			dataSource.setDsName(dsName);
			listDataSources.put(dsName, dataSource);
		}
		// A null map keeps the parameters set by an earlier call. A non-null map replaces them for
		// everyone holding this shared instance.
		if (dsParams != null) {
			dataSource.setParamsMap(dsParams);
		}
		return dataSource;
	}
}
