/*
 * A named variable reference; the writer emits it as a colon followed by the stored name.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * 变量 :name
 */
public class VariableNode extends Node {
	private String name;

	public VariableNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
