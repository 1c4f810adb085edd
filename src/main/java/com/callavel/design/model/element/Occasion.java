/*
 * Holds one notice occasion as element text, set through setProperty under "text".
 */
package com.callavel.design.model.element;

/**
 * 通知时机：&lt;occasion&gt;...&lt;/occasion&gt;
 */
public class Occasion extends BaseMElement {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		setProperty("text", text);
	}
}
