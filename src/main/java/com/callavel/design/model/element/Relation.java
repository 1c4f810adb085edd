/*
 * Relation definition: name, data type, size, scale, inverse, three flags, default value,
 * whole-part and labels. Unlike HasRelation, the flags here are primitive, so every definition
 * gives a definite true or false, while size and scale stay boxed and may be null. RelationAdapter
 * falls back to these values when a has-relation leaves its own unset.
 */
package com.callavel.design.model.element;

import com.callavel.design.model.annotation.ValidateConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 关系：&lt;relation name="" data-type=""&gt;，数据类型是基本类型或概念名
 */
public class Relation extends BaseMElement {
	private String name;
	/**
	 * Marked as a CONCEPT reference because the type may name a concept as well as a base type.
	 */
	@ValidateConfig(refType = "CONCEPT")
	private String dataType;
	private Integer size;
	private Integer scale;
	/**
	 * Marked as a RELATION reference for validation.
	 */
	@ValidateConfig(refType = "RELATION")
	private String inverseOf;
	/**
	 * Primitive, unlike HasRelation's Boolean, so RelationAdapter always gets a definite value
	 * from a definition.
	 */
	private boolean singleValued;
	private boolean required;
	private boolean unique;
	private String defaultValueExpr;
	private String wholePart;
	private List<Label> labelList = new ArrayList<Label>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		setProperty("dataType", dataType);
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		setProperty("size", size);
	}

	public Integer getScale() {
		return scale;
	}

	public void setScale(Integer scale) {
		setProperty("scale", scale);
	}

	public String getInverseOf() {
		return inverseOf;
	}

	public void setInverseOf(String inverseOf) {
		setProperty("inverseOf", inverseOf);
	}

	public boolean isSingleValued() {
		return singleValued;
	}

	public void setSingleValued(boolean singleValued) {
		setProperty("singleValued", singleValued);
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		setProperty("required", required);
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		setProperty("unique", unique);
	}

	public String getDefaultValueExpr() {
		return defaultValueExpr;
	}

	public void setDefaultValueExpr(String defaultValueExpr) {
		setProperty("defaultValueExpr", defaultValueExpr);
	}

	public String getWholePart() {
		return wholePart;
	}

	public void setWholePart(String wholePart) {
		setProperty("wholePart", wholePart);
	}

	public List<Label> getLabelList() {
		return labelList;
	}
}
