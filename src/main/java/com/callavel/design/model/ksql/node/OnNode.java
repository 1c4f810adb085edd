/*
 * Holds a join's ON condition as its child; accept passes the node to the visitor.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * join 的 on 条件，子节点为条件表达式
 */
public class OnNode extends Node {

	public void accept(Visitor v) {
		v.visit(this);
	}
}
