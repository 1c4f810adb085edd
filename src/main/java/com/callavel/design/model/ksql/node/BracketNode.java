/*
 * Wrapper node whose single child is the bracketed expression or subquery.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * 括号表达式 ( ... )，子节点为括号中的表达式或子查询
 */
public class BracketNode extends Node {

	public void accept(Visitor v) {
		v.visit(this);
	}
}
