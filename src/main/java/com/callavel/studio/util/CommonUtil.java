/*
 * Small string helpers for blank checks and path normalisation.
 */
package com.callavel.studio.util;

/**
 * 常用工具方法
 */
public class CommonUtil {

	/**
	 * 字符串是否为空(null或只含空白)
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 规范文件路径：反斜杠换为"/"，合并重复的"/"，去掉末尾的"/"
	 */
	public static String rebuildFilePath(String filePath) {
		// Example: C:\a\\b\ becomes C:/a/b.
		String path = filePath.replace('\\', '/');
		// Repeated because replacing in /// leaves //.
		while (path.indexOf("//") != -1) {
			path = path.replace("//", "/");
		}
		// The length check keeps a lone "/".
		if (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}
}
