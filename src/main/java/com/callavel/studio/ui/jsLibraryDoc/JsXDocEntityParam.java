/*
 * Holds a JavaScript function parameter's name, type and description. Setting the name runs
 * validateName at once, which replaces any name that fails PATTERN_JSVAR or is in KEY_WORDS with
 * "param".
 */
package com.callavel.studio.ui.jsLibraryDoc;

/**
 * javascript函数参数实体类
 */
public class JsXDocEntityParam extends JsEntityValidator {

	/**
	 * 原始属性
	 */
	private String name;
	private String type;
	private String description;

	public JsXDocEntityParam() {
		super();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// Validation runs on every set, so the rejected raw text is never stored. The name must be
		// non-null because validateName calls matches on it.
		validateName();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 名称校验,name必需是合法的Js变量名,如果不是,则将其作为错误数据而替换掉
	 */
	@Override
	public void validateName() {
		name = (name.matches(PATTERN_JSVAR) && !KEY_WORDS.contains(name)) ? name
				: "param"; // 当name为这些非法字符或者关键字时,将其替换为param
	}

	/**
	 * Sets the field directly, bypassing setName, then validates explicitly and prints the result.
	 */
	public static void main(String[] args) {
		JsXDocEntityParam param = new JsXDocEntityParam();
		param.name = "break";
		param.validateName();
		System.out.println(param.name);
	}

}
