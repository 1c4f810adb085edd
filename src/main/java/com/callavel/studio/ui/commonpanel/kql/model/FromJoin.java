/*
 * Describes one join of a from clause; KSQL prints the right concept, its alias and the on text,
 * preceded by optional when the flag is set, and prints the left concept only for the first join.
 */
package com.callavel.studio.ui.commonpanel.kql.model;

public class FromJoin {
	private FromConcept leftConcept;
	private FromConcept rightConcept;
	private boolean optional;
	private String on;
	public FromConcept getLeftConcept() {
		return leftConcept;
	}
	public void setLeftConcept(FromConcept leftConcept) {
		this.leftConcept = leftConcept;
	}
	public FromConcept getRightConcept() {
		return rightConcept;
	}
	public void setRightConcept(FromConcept rightConcept) {
		this.rightConcept = rightConcept;
	}
	public boolean isOptional() {
		return optional;
	}
	public void setOptional(boolean optional) {
		this.optional = optional;
	}
	public String getOn() {
		return on;
	}
	public void setOn(String on) {
		this.on = on;
	}
}
