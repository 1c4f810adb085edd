/*
 * Children appear in written order, one per comma-separated entry.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * from 子句，子节点为逗号分隔的概念声明、join 或带别名的子查询
 */
public class FromNode extends Node {

	public void accept(Visitor v) {
		v.visit(this);
	}
}
