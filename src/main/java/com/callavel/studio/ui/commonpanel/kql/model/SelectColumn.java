/*
 * One selected column; KSQL prints the name and adds an as clause only when the alias differs from
 * the name and from that concept's alias.
 */
package com.callavel.studio.ui.commonpanel.kql.model;

public class SelectColumn {
	private String name;
	private String alias;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
