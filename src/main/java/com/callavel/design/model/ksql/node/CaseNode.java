package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * case [表达式] when ... then ... [else ...] end，子节点依次为可选的表达式、WhenNode、可选的 ElseNode
 */
public class CaseNode extends Node {

	public void accept(Visitor v) {
		v.visit(this);
	}
}
