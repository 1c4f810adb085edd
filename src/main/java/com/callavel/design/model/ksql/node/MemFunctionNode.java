/*
 * name is the variable text without its colon; children are the call's arguments in order.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * 内存函数（函数模型 fn.m 中定义）:name(参数...)；子节点为参数
 */
public class MemFunctionNode extends Node {
	private String name;

	public MemFunctionNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
