/*
 * A plain mutable holder for one relation shown in the ontology graph: its relation name, local
 * name, data type, inverse relation and label, plus a type tag. Both constructors leave the tag at
 * HAS_RELATION, and setType can switch it to another tag such as HAS_RELATION_CONNCETION.
 */
package com.callavel.studio.ui.editors.ontology;

public class HasRelationGraphicsObject {
	private String relation;
	private String dataType;
	private String localName;
	private String inverseOf;
	/**
	 * The type is not a constructor argument, so it keeps this default until setType is called.
	 */
	private String type = HAS_RELATION;
	private String label;

	/**
	 * 关联关系图形类型
	 */
	public static final String HAS_RELATION = "HasRelation";
	public static final String HAS_RELATION_CONNCETION = "HasRelationConnection";

	public HasRelationGraphicsObject() {
	}

	/**
	 * The parameter order (relation, localName, dataType, ...) differs from the field order, so
	 * callers must pass localName second and dataType third.
	 */
	public HasRelationGraphicsObject(String relation, String localName, String dataType, String inverseOf, String label) {
		super();
		this.relation = relation;
		this.dataType = dataType;
		this.localName = localName;
		this.inverseOf = inverseOf;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLocalName() {
		return localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getInverseOf() {
		return inverseOf;
	}

	public void setInverseOf(String inverseOf) {
		this.inverseOf = inverseOf;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
