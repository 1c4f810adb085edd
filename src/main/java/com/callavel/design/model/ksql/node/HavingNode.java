/*
 * The parser attaches it under a GroupNode, never directly under a select.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * having 子句，子节点为条件表达式
 */
public class HavingNode extends Node {

	public void accept(Visitor v) {
		v.visit(this);
	}
}
