/*
 * Holds the path-relation and path-separator attributes of a tree relationship; both setters route
 * through setProperty with the property names pathRelation and pathSeperator.
 */
package com.callavel.design.model.element;

/**
 * 树形关系：&lt;tree path-relation="" path-seperator=""/&gt;
 */
public class Tree extends BaseMElement {
	private String pathRelation;
	private String pathSeperator;

	public String getPathRelation() {
		return pathRelation;
	}

	public void setPathRelation(String pathRelation) {
		setProperty("pathRelation", pathRelation);
	}

	public String getPathSeperator() {
		return pathSeperator;
	}

	public void setPathSeperator(String pathSeperator) {
		setProperty("pathSeperator", pathSeperator);
	}
}
