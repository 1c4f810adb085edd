/*
 * Pairs a concept, a relation and a type name as one mapping target for a column; all three start
 * null and change only through their setters.
 */
package com.callavel.d2o.config;

public class ColumnUnit {
	private String concept = null;
	private String relation = null;
	private String type = null;

	public String getConcept() {
		return concept;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
