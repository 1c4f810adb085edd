/*
 * Column list after SELECT; its SelectColumnNode children are written in iteration order,
 * separated by commas.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * select 后的列清单，子节点为 SelectColumnNode
 */
public class SelectListNode extends Node {

	public void accept(Visitor v) {
		v.visit(this);
	}
}
