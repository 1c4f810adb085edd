package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * case 中的 else 结果
 */
public class ElseNode extends Node {

	public void accept(Visitor v) {
		v.visit(this);
	}
}
