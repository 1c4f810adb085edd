/*
 * Container for an ORDER BY clause; its children are the individual OrderNode sort items.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * order by 子句，子节点为 OrderNode
 */
public class OrderByNode extends Node {

	public void accept(Visitor v) {
		v.visit(this);
	}
}
