/*
 * Leaf node for a qualified reference such as E.fName, keeping the alias and relation name apart;
 * both are fixed at construction and only read afterwards.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * 别名.关系，如 E.fName
 */
public class OneRelationNode extends Node {
	private String iden;
	private String relation;

	public OneRelationNode(String iden, String relation) {
		this.iden = iden;
		this.relation = relation;
	}

	public String getIden() {
		return iden;
	}

	public String getRelation() {
		return relation;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
