/*
 * Leaf for a from or join entry: concept is the concept name, and iden is the alias other parts of
 * the query use to refer to it.
 */
package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

/**
 * from/join 中的概念声明：概念名 别名
 */
public class ConceptDeclareNode extends Node {
	private String concept;
	private String iden;

	public ConceptDeclareNode(String concept, String iden) {
		this.concept = concept;
		this.iden = iden;
	}

	public String getConcept() {
		return concept;
	}

	public String getIden() {
		return iden;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
