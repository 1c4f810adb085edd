/*
 * Holds the target type text, including any size such as "(10,2)", with the cast operand as its
 * only child.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * cast(表达式 as 类型)，子节点为表达式
 */
public class CastNode extends Node {
	private String type;

	public CastNode(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
