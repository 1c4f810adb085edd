package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * 比较：子节点为左右两边，运算符为 = &lt;&gt; != &lt; &lt;= &gt; &gt;= LIKE、NOT LIKE、IS、IS NOT
 */
public class CompExpressionNode extends Node {
	private String operator;

	public CompExpressionNode(String operator) {
		this.operator = operator;
	}

	public String getOperator() {
		return operator;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
