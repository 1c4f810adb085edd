/*
 * A plain model for one concept node in a graphical editor, holding its name, label, type, x and y
 * position, its outgoing relation objects, a mouse-proximity flag and an external-concept flag.
 * Only getters and setters act on it, so it has no rules beyond the defaults set at construction.
 */
package com.callavel.studio.ui.editors.ontology;

import java.util.ArrayList;
import java.util.List;

public class ConceptGraphicsObject {

	public static final String CONCEPT = "Concept";
	/**
	 * Starts equal to name in the two-argument constructor and changes only through setOldName, so
	 * it keeps the construction-time name after setName.
	 */
	private String oldName;
	private String name;
	private String label;
	private String type = CONCEPT;
	/**
	 * Starts as an empty list. The getter returns this same list, so callers that add to it change
	 * this object.
	 */
	private List<HasRelationGraphicsObject> hasRelations = new ArrayList<HasRelationGraphicsObject>();
	private boolean figureCloseToMouse;
	private int x;
	private int y;
	//是否为外部概念
	private boolean extConcept;

	/**
	 * Leaves name, label and oldName null; type still defaults to CONCEPT.
	 */
	public ConceptGraphicsObject() {
	}

	public boolean isFigureCloseToMouse() {
		return figureCloseToMouse;
	}
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}

	public void setFigureCloseToMouse(boolean figureCloseToMouse) {
		this.figureCloseToMouse = figureCloseToMouse;
	}

	public ConceptGraphicsObject(String name, String label) {
		super();
		this.name = name;
		this.label = label;
		this.oldName = this.name;
	}

	public String getOldName() {
		return oldName;
	}
	public void setOldName(String oldName) {
		this.oldName = oldName;
	}
	public List<HasRelationGraphicsObject> getHasRelations() {
		return hasRelations;
	}
	public void setHasRelations(List<HasRelationGraphicsObject> hasRelations) {
		this.hasRelations = hasRelations;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isExtConcept() {
		return extConcept;
	}
	public void setExtConcept(boolean extConcept) {
		this.extConcept = extConcept;
	}
	/**
	 * Reads and writes the same extConcept field as isExtConcept and setExtConcept, so both pairs
	 * always agree.
	 */
	public boolean isIsExtConcept(){
		return extConcept;
	}
	public void setIsExtConcept(boolean extConcept){
		this.extConcept = extConcept;
	}
}
