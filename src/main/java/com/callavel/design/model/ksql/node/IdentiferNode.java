/*
 * Leaf with no children; iden is the text as written, without any change of case.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * 单个标识符，如概念别名 E（表示概念的主键），或函数参数中的 *
 */
public class IdentiferNode extends Node {
	private String iden;

	public IdentiferNode(String iden) {
		this.iden = iden;
	}

	public String getIden() {
		return iden;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
