/*
 * Leaf for E.*; iden holds the alias before the dot, and the node has no children.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * 别名.*，概念的全部关系
 */
public class AllRelationNode extends Node {
	private String iden;

	public AllRelationNode(String iden) {
		this.iden = iden;
	}

	public String getIden() {
		return iden;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
