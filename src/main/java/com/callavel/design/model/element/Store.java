/*
 * Store entry naming a concept, set through setProperty and marked as a CONCEPT reference for
 * validation.
 */
package com.callavel.design.model.element;

import com.callavel.design.model.annotation.ValidateConfig;

/**
 * 概念在本数据模型中存储：&lt;store name="概念名"/&gt;
 */
public class Store extends BaseMElement {
	@ValidateConfig(refType = "CONCEPT")
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}
}
