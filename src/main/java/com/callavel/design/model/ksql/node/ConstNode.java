/*
 * Leaf constant whose text is kept as tokenized; a minus folded in by the parser is part of the
 * value, as in "-5".
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * 常量：数字或 '字符串'（保留引号，原样）
 */
public class ConstNode extends Node {
	private String value;

	public ConstNode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
