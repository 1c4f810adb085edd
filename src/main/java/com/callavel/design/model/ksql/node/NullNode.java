/*
 * The null literal node; accept hands it to the visitor's matching overload.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * null 常量
 */
public class NullNode extends Node {

	public void accept(Visitor v) {
		v.visit(this);
	}
}
