/*
 * A language-tagged label text used by many elements; getLang and setLang are aliases for the
 * language accessors.
 */
package com.callavel.design.model.element;

/**
 * 标签：&lt;label language="zh_CN"&gt;名称&lt;/label&gt;
 */
public class Label extends BaseMElement {
	private String language;
	private String text;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		setProperty("language", language);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		setProperty("text", text);
	}

	/**
	 * Leaves language and text null.
	 */
	public Label() {
	}

	/**
	 * Uses setPropertyValue rather than the public setters for its two values.
	 */
	public Label(String language, String text) {
		setPropertyValue("language", language);
		setPropertyValue("text", text);
	}

	/**
	 * 同getLanguage
	 */
	public String getLang() {
		return getLanguage();
	}

	public void setLang(String lang) {
		setLanguage(lang);
	}
}
