/*
 * One group-by entry; KSQL joins the names with commas.
 */
package com.callavel.studio.ui.commonpanel.kql.model;

public class Group {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
