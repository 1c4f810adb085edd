package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * 表达式 [not] in (值, ...) 或 [not] in (子查询)：第一个子节点为左边的表达式，其后为各值或 SelectSentenceNode
 */
public class InNode extends Node {
	private boolean not;

	public InNode(boolean not) {
		this.not = not;
	}

	public boolean isNot() {
		return not;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
