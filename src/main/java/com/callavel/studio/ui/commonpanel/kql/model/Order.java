/*
 * One order-by entry; KSQL prints the name and then the type in lower case, so the type must not
 * be null.
 */
package com.callavel.studio.ui.commonpanel.kql.model;

public class Order {
	private String name;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
