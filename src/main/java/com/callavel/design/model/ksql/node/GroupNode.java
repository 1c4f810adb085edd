package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * group by 子句，子节点为 GroupListNode 及可选的 HavingNode
 */
public class GroupNode extends Node {

	public void accept(Visitor v) {
		v.visit(this);
	}
}
