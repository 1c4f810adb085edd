/*
 * Holds one concept of a from clause: the name and the alias that KSQL prints after it and maps
 * back to it.
 */
package com.callavel.studio.ui.commonpanel.kql.model;

public class FromConcept {
	private String name;
	private String alias;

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
}
