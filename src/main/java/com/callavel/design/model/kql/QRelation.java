/*
 * An immutable description of one result column: the constructor sets every field once, and after
 * that the fields are only read.
 */
package com.callavel.design.model.kql;

/**
 * 查询中的关系（查询结果的一列）：别名、关系名、标签、数据类型；
 * isConcept() 为真时这一列是概念本身（概念的主键）而不是它的关系
 */
public class QRelation {
	private String alias;
	private String name;
	private String label;
	private String dataType;
	private boolean concept;

	/**
	 * Arguments are stored as given; none is checked for null.
	 */
	public QRelation(String alias, String name, String label, String dataType, boolean concept) {
		this.alias = alias;
		this.name = name;
		this.label = label;
		this.dataType = dataType;
		this.concept = concept;
	}

	public String getAlias() {
		return alias;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getDataType() {
		return dataType;
	}

	public boolean isConcept() {
		return concept;
	}
}
