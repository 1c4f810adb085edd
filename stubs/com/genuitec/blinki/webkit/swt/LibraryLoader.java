/*
 * Stand-in for com.genuitec.blinki.webkit.swt.LibraryLoader (Genuitec's "blinki" WebKit-for-SWT library,
 * not served by any registry). Only what the project calls: the folder of the native libraries and
 * loadLibraries(). The stand-in WebKitBrowser beside it is SWT's own Browser, which loads its engine
 * (WebKitGTK on Linux) by itself, so there is no native library of blinki's to load here.
 */
package com.genuitec.blinki.webkit.swt;

public class LibraryLoader {

	// 本地库所在目录
	public static String dllDirpath;

	/**
	 * 加载本地库：由SWT Browser自行加载浏览器引擎，此处无需加载
	 */
	public static void loadLibraries() {
	}
}
