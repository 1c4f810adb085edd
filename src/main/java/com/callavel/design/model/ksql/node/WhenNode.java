package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * case 中的 when 条件 then 结果，两个子节点
 */
public class WhenNode extends Node {

	public void accept(Visitor v) {
		v.visit(this);
	}
}
