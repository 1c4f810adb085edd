/*
 * Keeps the two LIMIT numbers in written order; getSlice returns the stored array itself, so
 * changes to it show in the node.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * limit a,b
 */
public class LimitNode extends Node {
	private int[] slice;

	public LimitNode(int first, int second) {
		this.slice = new int[] { first, second };
	}

	public int[] getSlice() {
		return slice;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
