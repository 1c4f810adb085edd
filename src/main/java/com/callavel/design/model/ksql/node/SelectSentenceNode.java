/*
 * One SELECT statement with mutable distinct and alias settings; the alias matters only when the
 * node sits in FROM or JOIN, where the writer wraps it as (…) alias.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * select 语句，子节点依次为 SelectListNode、FromNode 及可选的 WhereNode、GroupNode、OrderByNode；
 * 作为 from/join 中的子查询时带别名
 */
public class SelectSentenceNode extends Node {
	private boolean distinct;
	private String alias;

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
