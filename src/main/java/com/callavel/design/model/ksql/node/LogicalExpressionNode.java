/*
 * When the parser builds it, operator is exactly "AND", "OR" or "NOT" in upper case, whatever case
 * the query used.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * 逻辑运算 AND、OR（两个子节点）及 NOT（一个子节点）
 */
public class LogicalExpressionNode extends Node {
	private String operator;

	public LogicalExpressionNode(String operator) {
		this.operator = operator;
	}

	public String getOperator() {
		return operator;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
