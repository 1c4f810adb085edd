/*
 * Keeps a static, synchronized registry of open designer data models keyed by file path.
 * Backslashes become slashes in the key so both separator styles find the same entry. It also
 * derives a runtime script class name from a component name.
 */
package com.callavel.studio.ui.editors.util;

import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.studio.ui.editors.xui.XuiElement;

import java.util.HashMap;
import java.util.Map;

/**
 * 记录已打开的xui设计器(.w文件)的数据模型，供内置服务和浏览器回调按文件路径找到对应的模型
 */
public class XuiDataModelManager {

	private static Map<String, XuiDataModel> dataModels = new HashMap<String, XuiDataModel>();

	/**
	 * 统一路径分隔符
	 */
	private static String toKey(String filePath) {
		// Only separators are normalized; letter case and relative segments still make keys
		// differ.
		return filePath.replace("\\", "/");
	}

	public static synchronized void addXuiDataModel(String filePath, XuiDataModel dataModel) {
		dataModels.put(toKey(filePath), dataModel);
	}

	public static synchronized void removeXuiDataModel(String filePath) {
		dataModels.remove(toKey(filePath));
	}

	/**
	 * 按文件路径取已打开的数据模型，没有打开时返回null
	 */
	public static synchronized XuiDataModel getXuiDataMode(String filePath) {
		return dataModels.get(toKey(filePath));
	}

	/**
	 * 组件在运行时的js类名：组件名为$UI/...形式的模块路径时就是该路径，html等非组件元素没有js类
	 */
	public static String getRuntimeJsClassName(XuiElement element) {
		String name = element.getName();
		if (name != null && name.startsWith("$UI/")) {
			return name;
		}
		return null;
	}
}
