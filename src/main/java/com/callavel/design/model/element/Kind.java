/*
 * Holds one organisation kind as element text, set through setProperty under "text".
 */
package com.callavel.design.model.element;

/**
 * 执行者范围中的组织类型：&lt;kind&gt;psm&lt;/kind&gt;
 */
public class Kind extends BaseMElement {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		setProperty("text", text);
	}
}
