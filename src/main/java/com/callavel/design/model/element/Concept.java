/*
 * Keeps a concept's name, keys and default value expression, along with its labels and
 * has-relation children; getHasRelation looks up a relation in that list.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 概念：&lt;concept name="" keys="a:b"&gt;，下有标签和所具有的关系(has-relation)
 */
public class Concept extends BaseMElement {
	private String name;
	private String keys;
	private String defaultValueExpr;
	private List<Label> labelList = new ArrayList<Label>();
	private List<HasRelation> hasRelationList = new ArrayList<HasRelation>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public String getKeys() {
		return keys;
	}

	public void setKeys(String keys) {
		setProperty("keys", keys);
	}

	public String getDefaultValueExpr() {
		return defaultValueExpr;
	}

	public void setDefaultValueExpr(String defaultValueExpr) {
		setProperty("defaultValueExpr", defaultValueExpr);
	}

	public List<Label> getLabelList() {
		return labelList;
	}

	public List<HasRelation> getHasRelationList() {
		return hasRelationList;
	}

	/**
	 * 按关系在概念中的名称查找
	 */
	public HasRelation getHasRelation(String name) {
		if (name == null)
			return null;
		// A linear scan in list order: the first relation whose getLocalName equals name is
		// returned, and a null name or no match gives null.
		for (HasRelation hr : hasRelationList) {
			if (name.equals(hr.getLocalName()))
				return hr;
		}
		return null;
	}
}
