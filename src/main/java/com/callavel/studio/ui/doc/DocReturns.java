/*
 * Mutable holder for a type and description string. Neither field has a default, so both getters
 * return null until the matching setter runs.
 */
package com.callavel.studio.ui.doc;

public class DocReturns {

	private String type;
	private String description;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
