/*
 * Caches SWT colors by RGB so that repeated requests for the same values share one Color object,
 * recreating it only after it has been disposed.
 */
package com.callavel.studio.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * SWT资源管理：缓存颜色，同一颜色只创建一次
 */
public class SWTResourceManager {

	/**
	 * Static and unsynchronized. RGB equality compares the three components. Colors stored here
	 * are never disposed by this class.
	 */
	private static Map<RGB, Color> colorMap = new HashMap<RGB, Color>();

	/**
	 * 取得指定RGB值的颜色
	 */
	public static Color getColor(int r, int g, int b) {
		RGB rgb = new RGB(r, g, b);
		Color color = colorMap.get(rgb);
		if (color == null || color.isDisposed()) {
			// Display.getCurrent is non-null only on a UI thread, so callers must be on one.
			color = new Color(Display.getCurrent(), rgb);
			colorMap.put(rgb, color);
		}
		return color;
	}
}
