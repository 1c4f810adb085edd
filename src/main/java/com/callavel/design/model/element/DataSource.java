/*
 * Holds the data source name in text, the field the base class reserves for element text.
 */
package com.callavel.design.model.element;

/**
 * 数据源(JNDI名)，来自db.config.m的&lt;config name="dataSource" value=""/&gt;
 */
public class DataSource extends BaseMElement {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		setProperty("text", text);
	}
}
