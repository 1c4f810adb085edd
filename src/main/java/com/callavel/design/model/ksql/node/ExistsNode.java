/*
 * Built by the parser with exactly one child: the subquery inside EXISTS.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * exists (子查询)，子节点为 SelectSentenceNode
 */
public class ExistsNode extends Node {

	public void accept(Visitor v) {
		v.visit(this);
	}
}
