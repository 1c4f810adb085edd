/*
 * Stand-in for com.cloudgarden.resource.SWTResourceManager (the helper class that CloudGarden's Jigloo GUI
 * builder puts beside the code it generates; not served by any registry). Only what the project calls:
 * getImage of a class-path resource (e.g. "icons/image/add.png", looked up by this plug-in's class loader)
 * and getFont. Each image and font is created once and kept for reuse.
 */
package com.cloudgarden.resource;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private static Map<String, Object> resources = new HashMap<String, Object>();

	/**
	 * 从类路径加载图片，找不到返回null
	 */
	public static Image getImage(String url) {
		Image image = (Image) resources.get(url);
		if (image == null) {
			InputStream in = SWTResourceManager.class.getClassLoader().getResourceAsStream(url);
			if (in == null)
				return null;
			try {
				try {
					image = new Image(Display.getDefault(), in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				return null;
			}
			resources.put(url, image);
		}
		return image;
	}

	/**
	 * 取指定名称、大小、样式的字体
	 */
	public static Font getFont(String name, int size, int style) {
		String key = "FONT|" + name + '|' + size + '|' + style;
		Font font = (Font) resources.get(key);
		if (font == null) {
			font = new Font(Display.getDefault(), new FontData(name, size, style));
			resources.put(key, font);
		}
		return font;
	}
}
