/*
 * Creates a Chromium browser with no style bits inside the given container, starts loading the URL
 * and returns the browser.
 */
package org.symelin.browser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 在一个容器里打开内嵌浏览器
 */
public class ChromeWindow {

	/**
	 * 在 parent 里建一个浏览器并打开 url, 返回这个浏览器
	 */
	public static Chromium loadUrl(Composite parent, String url) {
		Chromium chromium = new Chromium(parent, SWT.NONE);
		chromium.setUrl(url);
		return chromium;
	}
}
