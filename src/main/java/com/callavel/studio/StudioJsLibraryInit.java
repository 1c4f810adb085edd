/*
 * Registers two JSDT user libraries, one per runtime js folder, by writing XML descriptors into
 * the JSDT core instance preferences. config builds both entries through configLibrary, which
 * scans its folder with collectJsFiles, then flushes the preferences once so both are persisted
 * together.
 */
package com.callavel.studio;

import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * 配置js编辑器(JSDT)的用户库，使UI、mobileUI工程中的js能引用运行时的js库
 * (工程的.jsdtscope中引用org.eclipse.wst.jsdt.USER_LIBRARY/库名)
 */
public class StudioJsLibraryInit {
	public static final String UI_LIBRARY_NAME = "callavel_UI";
	public static final String MOBILEUI_LIBRARY_NAME = "callavel_mobileUI";

	// JSDT用户库保存在其插件首选项中，键为"org.eclipse.wst.jsdt.core.userLibrary.库名"
	private static final String JSDT_CORE_NODE = "org.eclipse.wst.jsdt.core";
	private static final String USER_LIBRARY_PREFIX = JSDT_CORE_NODE + ".userLibrary.";

	/**
	 * 配置用户库
	 * @param force 已经配置过时是否重新配置
	 */
	public static void config(boolean force) {
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(JSDT_CORE_NODE);
		configLibrary(prefs, UI_LIBRARY_NAME, StudioConfig.getUIPath() + "/system/lib", force);
		configLibrary(prefs, MOBILEUI_LIBRARY_NAME, StudioConfig.getModelPath() + "/mobileUI/system/lib", force);
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			// A failed flush is only printed; the entries put into the preference node stay in
			// memory.
			e.printStackTrace();
		}
	}

	private static void configLibrary(IEclipsePreferences prefs, String libraryName, String libPath, boolean force) {
		String key = USER_LIBRARY_PREFIX + libraryName;
		// Without force, any existing entry, even one with no archives, is left untouched.
		if (!force && prefs.get(key, null) != null) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<userlibrary systemlibrary=\"false\" version=\"1\">\n");
		// Each js file becomes one archive element; a missing folder yields a library with no
		// archives.
		for (String jsFile : collectJsFiles(new File(libPath))) {
			sb.append("\t<archive path=\"").append(jsFile).append("\"/>\n");
		}
		sb.append("</userlibrary>\n");
		prefs.put(key, sb.toString());
	}

	// 收集目录下所有的js文件
	private static List<String> collectJsFiles(File dir) {
		List<String> result = new ArrayList<String>();
		LinkedList<File> list = new LinkedList<File>();
		list.add(dir);
		// Breadth-first walk using the list as a queue; names starting with a dot are skipped for
		// files and folders alike, and a folder whose listing is null is skipped.
		while (!list.isEmpty()) {
			File node = list.removeFirst();
			if (node.isDirectory()) {
				File[] files = node.listFiles();
				if (files != null) {
					for (File f : files) {
						if (!f.getName().startsWith(".")) {
							list.add(f);
						}
					}
				}
			} else if (node.getName().endsWith(".js")) {
				result.add(node.getAbsolutePath().replace("\\", "/"));
			}
		}
		return result;
	}
}
