/*
 * Stand-in for com.swtdesigner.SWTResourceManager (the SWT Designer / WindowBuilder helper class that its
 * generated code ships with; not served by any registry). Only what the project calls: getFont,
 * which creates each font once and keeps it for reuse.
 */
package com.swtdesigner;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	// 字体缓存，键为 名称|大小|样式
	private static Map<String, Font> m_fontMap = new HashMap<String, Font>();

	/**
	 * 取指定名称、大小、样式的字体
	 */
	public static Font getFont(String name, int size, int style) {
		String key = name + '|' + size + '|' + style;
		Font font = m_fontMap.get(key);
		if (font == null) {
			font = new Font(Display.getCurrent(), new FontData(name, size, style));
			m_fontMap.put(key, font);
		}
		return font;
	}
}
