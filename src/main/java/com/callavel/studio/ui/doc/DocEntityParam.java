/*
 * Mutable holder for a type, name and description string. All three start as empty strings, so
 * each getter returns an empty string, not null, until its setter runs.
 */
package com.callavel.studio.ui.doc;

public class DocEntityParam {
	private String type = "";
	private String name = "";
	private String description = "";

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
