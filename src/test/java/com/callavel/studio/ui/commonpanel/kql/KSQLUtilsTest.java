/*
 * Parses KSQL text with KSQLUtils.string2Obj into the designer's query model, checks each clause
 * as read, and checks the text getString writes back. The tests fix the normalisation of the round
 * trip: operators and keywords inside where, case and subquery text come back upper-cased and
 * single-spaced, while clause keywords the model writes are lower-case, a missing sort direction
 * becomes asc, and aliases given without as get it. Malformed input must raise KSQLException whose
 * message gives the line and column.
 */
package com.callavel.studio.ui.commonpanel.kql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callavel.design.model.ksql.KSQLException;
import com.callavel.studio.ui.commonpanel.kql.model.FromJoin;
import com.callavel.studio.ui.commonpanel.kql.model.KSQL;
import com.callavel.studio.ui.commonpanel.kql.model.SelectColumn;

import org.junit.Test;

/**
 * KSQL文本经解析器读成设计器的查询模型，再写回文本
 */
public class KSQLUtilsTest {

	private static void assertColumn(SelectColumn c, String name, String alias, String type) {
		assertEquals(name, c.getName());
		assertEquals(alias, c.getAlias());
		assertEquals(type, c.getType());
	}

	@Test
	public void readsEveryClauseOfAJoinQuery() {
		// Mixes upper and lower case keywords, an alias with and without AS, a named parameter
		// :min and a limit, to exercise every clause.
		KSQL k = KSQLUtils.string2Obj("SELECT DISTINCT o, o.amount AS amt, c.*, count(o.id) cnt"
				+ " FROM SA_Order o OPTIONAL JOIN SA_Customer c ON o.customer = c AND c.valid = 1"
				+ " join SA_Org g on g = c.org"
				+ " where o.amount > :min and (o.state like 'A%' or o.state is null)"
				+ " group by o, c.name having count(o.id) > 2"
				+ " order by o.amount desc, c.name limit 10,20");

		assertTrue(k.isDistinct());
		assertEquals(4, k.getSelectColumnList().size());
		// Plain references, including a concept alias, a property and c.*, are typed relation; the
		// aggregate at index 3 is typed custom.
		assertColumn(k.getSelectColumnList().get(0), "o", null, "relation");
		assertColumn(k.getSelectColumnList().get(1), "o.amount", "amt", "relation");
		assertColumn(k.getSelectColumnList().get(2), "c.*", null, "relation");
		assertColumn(k.getSelectColumnList().get(3), "count(o.id)", "cnt", "custom");

		// With joins there is no single from concept; the first concept is held as the left side
		// of the first join.
		assertNull(k.getFromConcept());
		assertEquals(2, k.getFromJoinList().size());
		FromJoin first = k.getFromJoinList().get(0);
		assertEquals("SA_Order", first.getLeftConcept().getName());
		assertEquals("o", first.getLeftConcept().getAlias());
		assertEquals("SA_Customer", first.getRightConcept().getName());
		assertEquals("c", first.getRightConcept().getAlias());
		// OPTIONAL JOIN sets the optional flag; the ON text is kept as written, AND included.
		assertTrue(first.isOptional());
		assertEquals("o.customer = c AND c.valid = 1", first.getOn());
		FromJoin second = k.getFromJoinList().get(1);
		assertEquals("SA_Org", second.getRightConcept().getName());
		// The second join has only a right concept; its left side is the result of the join before
		// it.
		assertEquals(false, second.isOptional());
		assertEquals("g = c.org", second.getOn());

		// false asks for single-line text; lower-case and, like, or and is null come back
		// upper-cased.
		assertEquals("o.amount > :min AND (o.state LIKE 'A%' OR o.state IS NULL)", k.getWhereString(false));
		assertEquals(2, k.getGroupList().size());
		assertEquals("c.name", k.getGroupList().get(1).getName());
		assertEquals("count(o.id) > 2", k.getHaving());
		// c.name had no direction, so asc is added.
		assertEquals("o.amount desc, c.name asc", k.getOrderString(false));
		// limit 10,20 is read as the pair [10, 20].
		assertEquals(10, k.getLimit()[0]);
		assertEquals(20, k.getLimit()[1]);

		String text = k.getString(false);
		// An optional join is written as two spaces, optional, two spaces, join, and a plain join
		// with a single space before join; the where and having text keep their normalised form.
		assertEquals("select distinct o,o.amount as amt,c.*,count(o.id) as cnt"
				+ " from SA_Order o  optional  join SA_Customer c on o.customer = c AND c.valid = 1 join SA_Org g on g = c.org"
				+ " where o.amount > :min AND (o.state LIKE 'A%' OR o.state IS NULL)"
				+ " group by o, c.name having count(o.id) > 2 order by o.amount desc, c.name asc limit 10,20", text);
		// Alias lookup also covers concepts on the right of a join.
		assertEquals("SA_Customer", k.getConceptNamebyAlias("c"));
		// 写回的文本再读一次不变
		assertEquals(text, KSQLUtils.string2Obj(text).getString(false));
	}

	@Test
	public void readsASingleConceptWithExpressions() {
		// The newlines act as whitespace, AS before the concept alias is optional, and
		// :fmt(o.date) is a call through a named parameter.
		KSQL k = KSQLUtils.string2Obj("select o.no, case when o.amount>100 then 'big' else 'small' end as size,"
				+ " :fmt(o.date) d\nfrom SA_Order as o\nwhere o.state not in ('x', 'y') and not exists"
				+ " (select i from SA_Item i where i.order = o) order by o.no");

		// Without joins the concept is stored as the from concept and the join list stays empty.
		assertEquals("SA_Order", k.getFromConcept().getName());
		assertEquals("o", k.getFromConcept().getAlias());
		assertEquals(0, k.getFromJoinList().size());
		assertColumn(k.getSelectColumnList().get(0), "o.no", null, "relation");
		// The case expression is re-spaced around > and its keywords upper-cased.
		assertColumn(k.getSelectColumnList().get(1), "CASE WHEN o.amount > 100 THEN 'big' ELSE 'small' END", "size", "custom");
		assertColumn(k.getSelectColumnList().get(2), ":fmt(o.date)", "d", "custom");
		// The in list loses the space after its comma, and the exists subquery is rewritten in
		// upper case.
		assertEquals("o.state NOT IN ('x','y') AND NOT EXISTS (SELECT i FROM SA_Item i WHERE i.order = o)", k.getWhereString(false));
		assertEquals("o.no asc", k.getOrderString(false));
		// No limit clause gives null, not an empty array.
		assertNull(k.getLimit());
		// true puts each clause after select on its own line indented by four spaces.
		assertEquals("select o.no,CASE WHEN o.amount > 100 THEN 'big' ELSE 'small' END as size,:fmt(o.date) as d"
				+ "\n    from SA_Order o"
				+ "\n    where o.state NOT IN ('x','y') AND NOT EXISTS (SELECT i FROM SA_Item i WHERE i.order = o)"
				+ "\n    order by o.no asc", k.getString(true));
	}

	@Test
	public void readsASubQueryJoin() {
		KSQL k = KSQLUtils.string2Obj("select o, s.total from SA_Order o join (select i.order as ord, sum(i.price) as total"
				+ " from SA_Item i group by i.order) s on s.ord = o");

		FromJoin join = k.getFromJoinList().get(0);
		// A subquery on the right of a join is kept as the concept name, wrapped in parentheses
		// and normalised.
		assertEquals("(SELECT i.order AS ord, sum(i.price) AS total FROM SA_Item i GROUP BY i.order)", join.getRightConcept().getName());
		assertEquals("s", join.getRightConcept().getAlias());
		// isSelectExpress recognises that name as a subquery rather than a concept name.
		assertTrue(KSQLUtils.isSelectExpress(join.getRightConcept().getName(), false));
		assertEquals("s.ord = o", join.getOn());
		// The plain join is written with two spaces before join, since no optional keyword sits
		// between them.
		assertEquals("select o,s.total from SA_Order o  join (SELECT i.order AS ord, sum(i.price) AS total"
				+ " FROM SA_Item i GROUP BY i.order) s on s.ord = o", k.getString(false));
	}

	@Test
	public void keepsExpressionsInGroupAndOrder() {
		KSQL k = KSQLUtils.string2Obj("select o from SA_Order o group by o, year(o.date) order by count(o.id) desc");

		// Group and order expressions are kept verbatim; an explicit desc is not changed.
		assertEquals("year(o.date)", k.getGroupList().get(1).getName());
		assertEquals("select o from SA_Order o group by o, year(o.date) order by count(o.id) desc", k.getString(false));
	}

	private static String error(String ksql) {
		try {
			KSQLUtils.string2Obj(ksql);
		} catch (KSQLException e) {
			// Returns the parser's message for comparison.
			return e.getMessage();
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("no error for: " + ksql);
		return null;
	}

	@Test
	public void malformedQueriesGiveTheirPlace() {
		assertEquals("第1行第17列附近有语法错误：应为FROM，实际为“SA_Order”", error("select o.no fro SA_Order o"));
		// Columns count from 1 within the second line: the second where starts at column 17.
		assertEquals("第2行第17列附近有语法错误：应为“)”，实际为“where”", error("select o.no from SA_Order o\nwhere (o.no = 1 where"));
		// SA_Order has no alias, so where at column 27 is taken where an alias is required.
		assertEquals("第1行第27列附近有语法错误：应为概念别名，实际为“where”", error("select o.no from SA_Order where o.no = 1"));
		// Input that ends mid-expression gives a message with no position.
		assertEquals("KSQL语句不完整，结尾处应为表达式", error("select o from SA_Order o where o.no ="));
		// The position is that of the opening quote, column 39.
		assertEquals("第1行第39列的字符串缺少结束的单引号", error("select o from SA_Order o where o.no = 'A"));
		// After order by o the second o at column 37 is neither a direction nor a separator, so
		// the statement should end there.
		assertEquals("第1行第37列附近有语法错误：应为语句结束，实际为“o”", error("select o from SA_Order o order by o o"));
	}
}
