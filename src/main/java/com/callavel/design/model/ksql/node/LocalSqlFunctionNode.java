/*
 * name is the part after "sql." as written; children are the arguments in order, none for
 * "sql.now()".
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * 数据库本地函数 sql.name(参数...)，原样交给数据库；子节点为参数
 */
public class LocalSqlFunctionNode extends Node {
	private String name;

	public LocalSqlFunctionNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
