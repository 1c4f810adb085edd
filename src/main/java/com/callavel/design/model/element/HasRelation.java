/*
 * Describes one relation a concept uses, with fields that can override the relation definition's
 * type, size, scale, inverse, flags, default value and labels. Numbers and flags are boxed so that
 * null means the concept leaves the value to the definition. RelationAdapter reads both sides and
 * prefers whatever is set here, and getRelationAdapter finds the definition by name in the owning
 * document first, then through the owning model.
 */
package com.callavel.design.model.element;

import com.callavel.design.model.MDocument;
import com.callavel.design.model.Model;
import com.callavel.design.model.annotation.ValidateConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 概念具有的关系：&lt;has-relation relation=""/&gt;，可以改写关系的数据类型、长度等定义
 */
public class HasRelation extends BaseMElement {
	@ValidateConfig(refType = "RELATION")
	private String relation;
	private String localName;
	/**
	 * Marked as a CONCEPT reference, because a data type may name a concept as well as a base
	 * type.
	 */
	@ValidateConfig(refType = "CONCEPT")
	private String dataType;
	/**
	 * Boxed: null means not overridden, and RelationAdapter then takes the definition's size.
	 */
	private Integer size;
	private Integer scale;
	@ValidateConfig(refType = "RELATION")
	private String inverseOf;
	/**
	 * Null means inherit; RelationAdapter then falls back to the definition's flag, or false when
	 * there is none.
	 */
	private Boolean singleValued;
	private Boolean required;
	private Boolean unique;
	private String defaultValueExpr;
	private String wholePart;
	private List<Label> labelList = new ArrayList<Label>();
	private Tree tree;

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		setProperty("relation", relation);
	}

	public void setLocalName(String localName) {
		setProperty("localName", localName);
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

	public Boolean isSingleValued() {
		return singleValued;
	}

	public void setSingleValued(Boolean singleValued) {
		setProperty("singleValued", singleValued);
	}

	public Boolean isRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		setProperty("required", required);
	}

	public Boolean isUnique() {
		return unique;
	}

	public void setUnique(Boolean unique) {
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

	public Tree getTree() {
		return tree;
	}

	/**
	 * 关系在概念中的名称，没有指定时为关系名
	 */
	public String getLocalName() {
		// Null and empty both fall back; e.g., relation "fName" with local-name "" yields "fName".
		return localName == null || localName.equals("") ? relation : localName;
	}

	/**
	 * 合并了关系定义的视图：先取本元素的设置，没有时取关系的定义
	 */
	public RelationAdapter getRelationAdapter() {
		// The document's own relations win over the model's, and the first one whose name matches
		// is taken.
		Relation r = null;
		MDocument doc = getOwnerMDocument();
		if (doc != null) {
			for (Relation each : doc.getRelationList()) {
				if (each.getName() != null && each.getName().equals(relation)) {
					r = each;
					break;
				}
			}
			// Only when the document has no match is the whole model searched; with no document or
			// no model, r stays null.
			if (r == null) {
				Model model = doc.getOwnerModel();
				if (model != null)
					r = model.findRelation(relation);
			}
		}
		// The adapter is built even with a null relation, so its getters then report only this
		// element's values or their defaults.
		return new RelationAdapter(this, r);
	}
}
