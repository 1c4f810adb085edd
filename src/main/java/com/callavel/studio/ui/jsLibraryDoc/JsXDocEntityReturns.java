/*
 * Holds a function return value's type and description. setType normalizes the type at once
 * through validateType.
 */
package com.callavel.studio.ui.jsLibraryDoc;

/**
 * 函数返回值类
 */
public class JsXDocEntityReturns extends JsEntityValidator {

	private String type;
	private String description;

	public JsXDocEntityReturns() {
		super();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
		// A type failing PATTERN_JSFUNCTION becomes "void". A type with no dot, other than "void",
		// goes through JsXDocParser.firstToUpCase, and dotted names are kept. The type must be
		// non-null.
		validateType();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 返回值校验，如果不是一个合法的js类型，则将其设为“void”;
	 * 返回值类 如果只是类的简写 ，则将其首字母大写
	 */
	@Override
	public void validateType() {
		// 当返回类型不匹配合法类型模式时转换为“void”
		type = (type.matches(PATTERN_JSFUNCTION) ? type : "void");
		// 不含包名的简写类型将首字母转换为大写
		type = (!type.contains(".") && !type.equals("void")) ? JsXDocParser
				.firstToUpCase(type) : type;
	}

}
