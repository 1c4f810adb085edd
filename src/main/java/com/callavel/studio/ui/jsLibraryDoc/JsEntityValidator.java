package com.callavel.studio.ui.jsLibraryDoc;

import java.util.Arrays;
import java.util.List;

/**
 * js文档实体的校验基类，提供js关键字及变量名、函数(类型)名的模式
 */
public abstract class JsEntityValidator {

	/**
	 * js关键字及保留字，不能作为变量名
	 */
	public static final List<String> KEY_WORDS = Arrays.asList(new String[] { "break", "case", "catch", "class",
			"const", "continue", "debugger", "default", "delete", "do", "else", "enum", "export", "extends", "false",
			"finally", "for", "function", "if", "implements", "import", "in", "instanceof", "interface", "let", "new",
			"null", "package", "private", "protected", "public", "return", "static", "super", "switch", "this",
			"throw", "true", "try", "typeof", "var", "void", "while", "with", "yield" });

	/**
	 * 合法的js变量名
	 */
	public static final String PATTERN_JSVAR = "[a-zA-Z_$][a-zA-Z0-9_$]*";

	/**
	 * 合法的js函数(类型)名，可带包名，如 justep.Request
	 */
	public static final String PATTERN_JSFUNCTION = PATTERN_JSVAR + "(\\." + PATTERN_JSVAR + ")*";

	/**
	 * 名称校验，由需要的子类实现
	 */
	public void validateName() {
	}

	/**
	 * 类型校验，由需要的子类实现
	 */
	public void validateType() {
	}
}
