/*
 * Named call whose children are the arguments in order; distinct stays false unless DISTINCT came
 * right after the opening parenthesis.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * KSQL函数 name(参数...)，如 count(*)、sum(distinct E.a)；子节点为参数
 */
public class FunctionNode extends Node {
	private String name;
	private boolean distinct;

	public FunctionNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
