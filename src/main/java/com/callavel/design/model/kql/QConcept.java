/*
 * Pairs a queried concept's name and alias with the relations found for it; the constructor fixes
 * name and alias, and the list only grows.
 */
package com.callavel.design.model.kql;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询中的概念：action 的 KQL 里 from 的一个概念（概念名及别名），带查询出的关系
 */
public class QConcept {
	private String name;
	private String alias;
	private List<QRelation> qRelationList = new ArrayList<QRelation>();

	public QConcept(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	/**
	 * 概念名
	 */
	public String getName() {
		return name;
	}

	/**
	 * 查询中的概念别名
	 */
	public String getAlias() {
		return alias;
	}

	public List<QRelation> getQRelationList() {
		return qRelationList;
	}

	/**
	 * Appends in call order without checking for duplicates or null.
	 */
	public void addQRelation(QRelation relation) {
		qRelationList.add(relation);
	}
}
