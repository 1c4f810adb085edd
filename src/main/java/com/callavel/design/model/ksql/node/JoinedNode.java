/*
 * The parser always builds it with three children; optional is true when the OPTIONAL keyword came
 * before JOIN.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * [optional] join：子节点依次为左边、右边（概念声明、子查询或嵌套的 join）和 OnNode
 */
public class JoinedNode extends Node {
	private boolean optional;

	public JoinedNode(boolean optional) {
		this.optional = optional;
	}

	public boolean isOptional() {
		return optional;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
