/*
 * Builds the designer's KSQL query model by hand and checks the text getString writes, with no
 * parser involved. The cases cover every clause with a join, a single concept with alias rules,
 * and unparsed text kept as written.
 */
package com.callavel.studio.ui.commonpanel.kql.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * KSQL设计器的查询模型写回文本
 */
public class KSQLTest {

	private static FromConcept concept(String name, String alias) {
		FromConcept c = new FromConcept();
		c.setName(name);
		c.setAlias(alias);
		return c;
	}

	private static SelectColumn column(String name, String alias) {
		SelectColumn c = new SelectColumn();
		c.setName(name);
		c.setAlias(alias);
		return c;
	}

	@Test
	public void writesEveryClauseBack() {
		KSQL ksql = new KSQL();
		ksql.setDistinct(true);
		// An alias equal to the concept alias, like o on o.*, is dropped from the written text.
		ksql.addSelectColumn(column("o.*", "o"));
		// count(c) keeps its alias and is written as count(c) as cnt.
		ksql.addSelectColumn(column("count(c)", "cnt"));
		ksql.addSelectColumn(column("c", "c"));
		FromJoin join = new FromJoin();
		join.setLeftConcept(concept("SA_Order", "o"));
		join.setRightConcept(concept("SA_Customer", "c"));
		// Marks the join optional, which is written as optional surrounded by two spaces.
		join.setOptional(true);
		join.setOn("o.customer = c");
		ksql.addFromJoin(join);
		ksql.setWhere("o.amount > :min");
		Group group = new Group();
		group.setName("o");
		ksql.addGroup(group);
		ksql.setHaving("count(c) > 1");
		Order order = new Order();
		order.setName("o.amount");
		// DESC is written back in lower case.
		order.setType("DESC");
		ksql.addOrder(order);
		// The pair 0, 20 is written as limit 0,20.
		ksql.setLimit(new int[] { 0, 20 });

		assertEquals("select distinct o.*,count(c) as cnt,c from SA_Order o  optional  join SA_Customer c on o.customer = c"
				+ " where o.amount > :min group by o having count(c) > 1 order by o.amount desc limit 0,20", ksql.getString(false));
		assertEquals("SA_Customer", ksql.getConceptNamebyAlias("c"));
	}

	@Test
	public void singleConceptAndAliasRules() {
		KSQL ksql = new KSQL();
		ksql.setFromConcept(concept("SA_Order", "o"));
		// SA_Order with alias o is written without the alias, while o.amount keeps "as amount"
		// even though it matches the property name.
		ksql.addSelectColumn(column("SA_Order", "o"));
		ksql.addSelectColumn(column("o.amount", "amount"));
		// true breaks before from and indents it by four spaces.
		assertEquals("select SA_Order,o.amount as amount\n    from SA_Order o", ksql.getString(true));
	}

	@Test
	public void unparsedTextIsKeptAsWritten() {
		KSQL ksql = new KSQL();
		ksql.setFromConcept(concept("SA_Order", "o"));
		// Once error text is set, getString returns it verbatim and ignores the from concept.
		ksql.setErrString("select o from SA_Order o where (");
		assertEquals("select o from SA_Order o where (", ksql.getString(false));
		// getSelectString gives the text after the select keyword, leading space included.
		assertEquals(" o from SA_Order o where (", ksql.getSelectString());
		// getFromString is empty while error text is set, even though a from concept exists.
		assertEquals("", ksql.getFromString(false));
	}
}
