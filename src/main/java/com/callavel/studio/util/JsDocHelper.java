/*
 * Finds runtime JavaScript class files, under the UI directory or relative to an edited file, and
 * reads them as UTF-8 text with \n line breaks. The source goes to JsModelClass. It either finds a
 * method's token, whose offset getMethodDoc uses to cut out the preceding doc comment, or lists
 * methods with parameters for proposals. getClsContent records each class name in a caller-owned
 * set, so each class's source is returned once per set.
 */
package com.callavel.studio.util;

import com.callavel.studio.ui.editors.xui.js.JsModelClass;
import com.callavel.studio.ui.editors.xui.js.Token;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 运行时js类的文档帮助：供js编辑器取类的源码、方法说明和方法提示
 */
public class JsDocHelper {

	/**
	 * 取得js类中紧挨在方法定义之前的文档注释
	 * @param clsName 运行时js类名，如"$UI/system/components/callavel/button/button"
	 * @param method 方法名
	 * @return 注释文本，没有时为空串
	 */
	public static String getMethodDoc(String clsName, String method) {
		// path is null here, so relative class names resolve under the UI directory. A missing
		// file reads as an empty source.
		String filePath = getClsFilePath(clsName, null);
		String source = FileHelper.readFileAsStr(filePath, "\n", false, "UTF-8");
		JsModelClass modelClass = new JsModelClass(source, filePath);
		Token token = modelClass.getTokenByMethodName(method);
		if (token == null) {
			return "";
		}
		// 方法定义之前(跳过空白)紧挨着的注释
		int end = token.getIdx() - 1;
		while (end >= 0 && Character.isWhitespace(source.charAt(end))) {
			end--;
		}
		if (end < 1 || !source.substring(0, end + 1).endsWith("*/")) {
			return "";
		}
		int start = source.lastIndexOf("/**", end);
		if (start == -1) {
			return "";
		}
		return source.substring(start, end + 1);
	}

	/**
	 * 取得js类的源码，已取过的类(在oldClsSet中)不再重复返回
	 * @param clsName 运行时js类名
	 * @param oldClsSet 已经取过的类名
	 */
	public static String getClsContent(String clsName, Set<String> oldClsSet) {
		// oldClsSet is changed here: the first call for a name adds it and returns the source, and
		// later calls with the same set return an empty string.
		if (oldClsSet.contains(clsName)) {
			return "";
		}
		oldClsSet.add(clsName);
		return FileHelper.readFileAsStr(getClsFilePath(clsName, null), "\n", false, "UTF-8");
	}

	/**
	 * 取得js类的方法提示(带参数的方法名)
	 * @param clsName 运行时js类名，可以是相对于path的路径
	 * @param path 当前编辑的文件路径
	 */
	public static List<String> getProposal(String clsName, String path) {
		String filePath = getClsFilePath(clsName, path);
		// A missing file yields an empty list instead of parsing an empty source.
		if (!new File(filePath).exists()) {
			return new ArrayList<String>();
		}
		String source = FileHelper.readFileAsStr(filePath, "\n", false, "UTF-8");
		return new JsModelClass(source, filePath).getMethodWithParamList(false);
	}

	/**
	 * 由js类名得到js文件路径："$UI"开头的相对于UI目录，"./"、"../"开头的相对于当前文件
	 */
	private static String getClsFilePath(String clsName, String path) {
		String filePath;
		if (clsName.startsWith("$UI/")) {
			// substring(3) keeps the slash, so "$UI/system/a" becomes the UI path + "/system/a".
			filePath = StudioConfig.getUIPath() + clsName.substring(3);
		} else if ((clsName.startsWith("./") || clsName.startsWith("../")) && path != null) {
			// Resolved against the directory of the edited file, e.g. "./b" with path /p/q/c.w
			// gives /p/q/b. Without a path, these names fall to the last branch.
			filePath = new File(new File(path).getParentFile(), clsName).getAbsolutePath();
		} else {
			filePath = StudioConfig.getUIPath() + (clsName.startsWith("/") ? "" : "/") + clsName;
		}
		// Backslashes become forward slashes, and ".js" is added only when missing, so "a" and
		// "a.js" map to the same file.
		filePath = filePath.replace("\\", "/");
		if (!filePath.endsWith(".js")) {
			filePath += ".js";
		}
		return filePath;
	}
}
