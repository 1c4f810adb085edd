/*
 * Display record for one ModelProblem that copies its description, path, resource, position and
 * type into strings and keeps the problem itself.
 */
package com.callavel.studio.ui.views;

import com.callavel.design.model.ModelProblem;

class ProblemItem {
	private String description;
	private String path;
	private String resource;
	private String location;
	private String type;
	private ModelProblem problem;

	/**
	 * This constructor leaves every field null, including the problem.
	 */
	public ProblemItem() {
		super();
	}

	/**
	 * For example, description d, resource r, location l and path p give "[d,r,l,p]", and the type
	 * is not included.
	 */
	public String toString() {
		return "[" + description + "," + resource + "," + location + "," + path + "]";
	}

	public ProblemItem(ModelProblem rule) {
		super();
		this.setDescription(rule.getDescription());
		this.setPath(rule.getPath());
		this.setResource(rule.getResource());
		this.setLocation("line " + rule.getLineNum() + " , column " + rule.getColNum());
		// Any type other than ERROR is labelled "Warning", not only WARNING.
		this.setType(rule.getType() == ModelProblem.ERROR ? "Error" : "Warning");
		this.problem = rule;
	}

	public ModelProblem getProblem() {
		return problem;
	}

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

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
