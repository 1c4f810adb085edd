/*
 * Base of every KSQL tree node: children are kept in insertion order, and each subclass passes
 * itself to a Visitor through accept, so the visitor's matching visit overload runs.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * KSQL语法树节点的基类，子节点按在语句中出现的顺序保存
 */
public abstract class Node {
	private List<Node> children = new ArrayList<Node>();

	public void addChild(Node child) {
		children.add(child);
	}

	public Node getChild(int index) {
		return children.get(index);
	}

	public int childrenCount() {
		return children.size();
	}

	public Iterator<Node> childrenIterator() {
		return children.iterator();
	}

	public abstract void accept(Visitor v);
}
