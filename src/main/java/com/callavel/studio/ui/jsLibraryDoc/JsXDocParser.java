/*
 * Capitalizes the first character of a string; an empty string is returned as is, and for example
 * "name" becomes "Name".
 */
package com.callavel.studio.ui.jsLibraryDoc;

/**
 * js文档(xdoc)解析的辅助方法
 */
public class JsXDocParser {

	/**
	 * 首字母转为大写
	 */
	public static String firstToUpCase(String str) {
		if (str.length() == 0)
			return str;
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
}
