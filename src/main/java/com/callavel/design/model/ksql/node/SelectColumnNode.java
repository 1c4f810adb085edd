/*
 * One selected column; the alias is fixed in the constructor, and a null alias makes the text
 * writer emit no AS part.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * select 的一列：子节点为列表达式，别名来自 [as] 别名，没写时为 null
 */
public class SelectColumnNode extends Node {
	private String alias;

	public SelectColumnNode(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
