/*
 * Children are the GROUP BY expressions in written order.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * group by 的分组表达式清单
 */
public class GroupListNode extends Node {

	public void accept(Visitor v) {
		v.visit(this);
	}
}
