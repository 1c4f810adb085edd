/*
 * Static helpers for base data types, conversion between Java and XML names, and paths relative to
 * the configured BIZ directory.
 */
package com.callavel.design.model;

import com.callavel.studio.util.StudioConfig;

/**
 * 模型的名称、路径和类型工具
 */
public class ModelUtil {

	/**
	 * 基本数据类型，其余的数据类型是概念名
	 */
	private static final String[] BASE_TYPES = new String[] { "String", "Integer", "Float", "Decimal", "Date", "DateTime", "Time", "Text",
			"Blob", "Boolean" };

	/**
	 * Exact, case-sensitive match against BASE_TYPES; null is not a base type.
	 */
	public static boolean isBaseType(String type) {
		if (type == null)
			return false;
		for (String t : BASE_TYPES) {
			if (t.equals(type))
				return true;
		}
		return false;
	}

	/**
	 * java名转xml名：HasRelation、hasRelation -> has-relation
	 */
	public static String javaNameToXmlName(String name) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			// Every uppercase letter after the first gets a hyphen, so HasRelation and hasRelation
			// both give has-relation, and URL gives u-r-l.
			if (Character.isUpperCase(ch)) {
				if (i > 0)
					result.append('-');
				result.append(Character.toLowerCase(ch));
			} else {
				result.append(ch);
			}
		}
		return result.toString();
	}

	/**
	 * xml名转java名：has-relation -> hasRelation(firstLower)或HasRelation
	 */
	public static String xmlNameToJavaName(String name, boolean firstLower) {
		StringBuffer result = new StringBuffer();
		boolean upper = false;
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			// Hyphens are dropped and capitalize the next character, so has-relation gives
			// hasRelation or HasRelation. The first kept character is always cased by firstLower.
			if (ch == '-') {
				upper = true;
			} else if (result.length() == 0) {
				result.append(firstLower ? Character.toLowerCase(ch) : Character.toUpperCase(ch));
			} else {
				result.append(upper ? Character.toUpperCase(ch) : ch);
				upper = false;
			}
		}
		return result.toString();
	}

	/**
	 * BIZ目录(不带结尾的/)
	 */
	public static String getBasePath(String fileName) {
		String base = normalize(StudioConfig.getBIZPath());
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base;
	}

	/**
	 * 文件相对BIZ目录的路径，如/demo/data/demo.mapping.m
	 */
	public static String getRelativePath(String fileName) {
		String path = normalize(fileName);
		String base = getBasePath(fileName);
		// A path outside the BIZ directory is returned normalized but otherwise unchanged.
		if (path.startsWith(base + "/") || path.equals(base))
			path = path.substring(base.length());
		return path;
	}

	static String normalize(String path) {
		path = path.replace("\\", "/");
		// Repeats until no doubled slash remains, so a\\b///c gives a/b/c.
		while (path.indexOf("//") != -1)
			path = path.replace("//", "/");
		return path;
	}
}
