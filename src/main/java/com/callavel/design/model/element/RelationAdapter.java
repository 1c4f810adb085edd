/*
 * Read-only merged view over a HasRelation and its Relation definition, which may be null. Each
 * getter returns the has-relation's value when it counts as set, else the definition's, else null
 * or false.
 */
package com.callavel.design.model.element;

import java.util.List;

/**
 * 概念中的关系(has-relation)与关系定义(relation)合并后的视图：
 * has-relation中设置了的取has-relation的，否则取关系定义的
 */
public class RelationAdapter {
	private HasRelation hasRelation;
	private Relation relation;

	public RelationAdapter(HasRelation hasRelation, Relation relation) {
		this.hasRelation = hasRelation;
		this.relation = relation;
	}

	public String getName() {
		return hasRelation.getLocalName();
	}

	public String getDataType() {
		// An empty string counts as unset here; e.g., data-type "" on the has-relation with
		// "String" on the relation gives "String".
		if (hasRelation.getDataType() != null && !hasRelation.getDataType().equals(""))
			return hasRelation.getDataType();
		return relation == null ? null : relation.getDataType();
	}

	public Integer getSize() {
		// Only null counts as unset, so an explicit 0 overrides the definition.
		if (hasRelation.getSize() != null)
			return hasRelation.getSize();
		return relation == null ? null : relation.getSize();
	}

	public Integer getScale() {
		if (hasRelation.getScale() != null)
			return hasRelation.getScale();
		return relation == null ? null : relation.getScale();
	}

	public String getInverseOf() {
		if (hasRelation.getInverseOf() != null && !hasRelation.getInverseOf().equals(""))
			return hasRelation.getInverseOf();
		return relation == null ? null : relation.getInverseOf();
	}

	public String getDefaultValueExpr() {
		// An empty string here is returned as it is, not replaced by the definition's value.
		if (hasRelation.getDefaultValueExpr() != null)
			return hasRelation.getDefaultValueExpr();
		return relation == null ? null : relation.getDefaultValueExpr();
	}

	public boolean isSingleValued() {
		if (hasRelation.isSingleValued() != null)
			return hasRelation.isSingleValued().booleanValue();
		// With neither side set, or no definition found, the answer is false.
		return relation != null && relation.isSingleValued();
	}

	public boolean isRequired() {
		if (hasRelation.isRequired() != null)
			return hasRelation.isRequired().booleanValue();
		return relation != null && relation.isRequired();
	}

	public boolean isUnique() {
		if (hasRelation.isUnique() != null)
			return hasRelation.isUnique().booleanValue();
		return relation != null && relation.isUnique();
	}

	/**
	 * 标签：has-relation有标签时取它的，否则取关系定义的
	 */
	public List<Label> getLabelList() {
		// Labels are not merged: whichever list is chosen is returned whole.
		if (hasRelation.getLabelList().size() > 0 || relation == null)
			return hasRelation.getLabelList();
		return relation.getLabelList();
	}

	public Label getLabelByLang(String lang) {
		for (Label label : getLabelList()) {
			// A null lang matches no label, so null is returned.
			if (lang != null && lang.equals(label.getLanguage()))
				return label;
		}
		return null;
	}

	/**
	 * 名称：has-relation有标签时取它的，否则取关系定义的
	 */
	public String getLocalLabelText() {
		if (hasRelation.getLabelList().size() > 0 || relation == null)
			return hasRelation.getLocalLabelText();
		return relation.getLocalLabelText();
	}
}
