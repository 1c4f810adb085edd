/*
 * One sort item: the child is the sorted expression, and the immutable asc flag picks ascending
 * (true) or descending.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * order by 的一项：子节点为排序表达式，asc（默认）或 desc
 */
public class OrderNode extends Node {
	private boolean asc;

	public OrderNode(boolean asc) {
		this.asc = asc;
	}

	public boolean isAsc() {
		return asc;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
