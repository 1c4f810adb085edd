/*
 * Stand-in for com.swtdesigner.ResourceManager (the SWT Designer / WindowBuilder helper class that its
 * generated code ships with; not served by any registry). Only what the project calls: getImage from a
 * file path, and getPluginImage from a plug-in's bundle. Each image is loaded once and kept for reuse.
 */
package com.swtdesigner;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

public class ResourceManager {

	// 文件图片缓存，键为文件路径
	private static Map<String, Image> m_fileImageMap = new HashMap<String, Image>();

	// 插件图片缓存，键为 插件标识|路径
	private static Map<String, Image> m_pluginImageMap = new HashMap<String, Image>();

	/**
	 * 从文件加载图片，加载不到返回null
	 */
	public static Image getImage(String path) {
		Image image = m_fileImageMap.get(path);
		if (image == null) {
			try {
				FileInputStream in = new FileInputStream(path);
				try {
					image = new Image(Display.getCurrent(), in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				return null;
			}
			m_fileImageMap.put(path, image);
		}
		return image;
	}

	/**
	 * 从插件（Plugin）所在的bundle中加载图片，name为相对插件根目录的路径；找不到返回null
	 */
	public static Image getPluginImage(Object plugin, String name) {
		Bundle bundle = ((Plugin) plugin).getBundle();
		String key = bundle.getSymbolicName() + '|' + name;
		Image image = m_pluginImageMap.get(key);
		if (image == null) {
			URL url = FileLocator.find(bundle, new Path(name), null);
			if (url == null)
				return null;
			try {
				InputStream in = url.openStream();
				try {
					image = new Image(Display.getCurrent(), in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				return null;
			}
			m_pluginImageMap.put(key, image);
		}
		return image;
	}
}
