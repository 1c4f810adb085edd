/*
 * operator keeps the symbol text from the query, such as "+" or "||"; the parser also builds nodes
 * here for "%".
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * 算术运算 + - * / ||（两个子节点）及负号 -（一个子节点）
 */
public class MathExpressionNode extends Node {
	private String operator;

	public MathExpressionNode(String operator) {
		this.operator = operator;
	}

	public String getOperator() {
		return operator;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
