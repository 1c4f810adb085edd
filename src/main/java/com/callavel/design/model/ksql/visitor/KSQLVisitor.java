/*
 * Serializes a KSQL tree back to text by appending to one shared buffer as each visit method runs,
 * recursing into children through accept. Container nodes write their keyword and then their
 * children through children(), which puts a separator between them. Subqueries in FROM and JOIN go
 * through tableRef, and comparison, logical and math nodes share binary() for prefix and infix
 * forms. Call accept on the root, usually a QuerySentence, then read the text with getKSQL.
 */
package com.callavel.design.model.ksql.visitor;

import com.callavel.design.model.ksql.node.AllRelationNode;
import com.callavel.design.model.ksql.node.BracketNode;
import com.callavel.design.model.ksql.node.CaseNode;
import com.callavel.design.model.ksql.node.CastNode;
import com.callavel.design.model.ksql.node.CompExpressionNode;
import com.callavel.design.model.ksql.node.ConceptDeclareNode;
import com.callavel.design.model.ksql.node.ConstNode;
import com.callavel.design.model.ksql.node.ElseNode;
import com.callavel.design.model.ksql.node.ExistsNode;
import com.callavel.design.model.ksql.node.FromNode;
import com.callavel.design.model.ksql.node.FunctionNode;
import com.callavel.design.model.ksql.node.GroupListNode;
import com.callavel.design.model.ksql.node.GroupNode;
import com.callavel.design.model.ksql.node.HavingNode;
import com.callavel.design.model.ksql.node.IdentiferNode;
import com.callavel.design.model.ksql.node.InNode;
import com.callavel.design.model.ksql.node.JoinedNode;
import com.callavel.design.model.ksql.node.LimitNode;
import com.callavel.design.model.ksql.node.LocalSqlFunctionNode;
import com.callavel.design.model.ksql.node.LogicalExpressionNode;
import com.callavel.design.model.ksql.node.MathExpressionNode;
import com.callavel.design.model.ksql.node.MemFunctionNode;
import com.callavel.design.model.ksql.node.Node;
import com.callavel.design.model.ksql.node.NullNode;
import com.callavel.design.model.ksql.node.OnNode;
import com.callavel.design.model.ksql.node.OneRelationNode;
import com.callavel.design.model.ksql.node.OrderByNode;
import com.callavel.design.model.ksql.node.OrderNode;
import com.callavel.design.model.ksql.node.QuerySentence;
import com.callavel.design.model.ksql.node.SelectColumnNode;
import com.callavel.design.model.ksql.node.SelectListNode;
import com.callavel.design.model.ksql.node.SelectSentenceNode;
import com.callavel.design.model.ksql.node.VariableNode;
import com.callavel.design.model.ksql.node.WhenNode;
import com.callavel.design.model.ksql.node.WhereNode;

import java.util.Iterator;

/**
 * 把KSQL语法树写回KSQL文本（关键字大写）。
 * where、having 节点带关键字输出，on 节点只输出条件；select 子查询本身不带括号和别名，由所在的 from/join 加上
 */
public class KSQLVisitor implements Visitor {
	/**
	 * Accumulates output across every visit call and nothing resets it, so one instance serves one
	 * tree, and getKSQL returns everything written so far.
	 */
	private StringBuffer sb = new StringBuffer();

	public String getKSQL() {
		return sb.toString();
	}

	// 依次输出子节点，以 separator 分隔
	private void children(Node n, String separator) {
		Iterator<Node> it = n.childrenIterator();
		// The first flag suppresses the separator before the first child, so children a, b, c with
		// ", " give "a, b, c", and no children give nothing.
		boolean first = true;
		while (it.hasNext()) {
			if (!first) {
				sb.append(separator);
			}
			first = false;
			it.next().accept(this);
		}
	}

	// from/join 中的一项：子查询加上括号和别名
	private void tableRef(Node n) {
		// A subquery's own visit writes only SELECT ..., so the parentheses and alias are added
		// here, e.g. (SELECT ...) T; tables and nested joins go straight to accept.
		if (n instanceof SelectSentenceNode) {
			sb.append("(");
			n.accept(this);
			sb.append(") ").append(((SelectSentenceNode) n).getAlias());
		} else {
			n.accept(this);
		}
	}

	private void binary(Node n, String operator) {
		// One child means a prefix operator: "-" gives -x with no space, while a word operator
		// such as NOT gets a space, giving NOT x.
		if (n.childrenCount() == 1) {
			sb.append(operator);
			if (Character.isLetter(operator.charAt(0))) {
				sb.append(" ");
			}
			n.getChild(0).accept(this);
		} else {
			// Two children give infix form with spaces around the operator, e.g. a = b; children
			// beyond the second are not written.
			n.getChild(0).accept(this);
			sb.append(" ").append(operator).append(" ");
			n.getChild(1).accept(this);
		}
	}

	public void visit(QuerySentence n) {
		// select counts the SELECT children seen so far; union i-1 is written before select i, so
		// selects S1, S2 with union UNION ALL give S1 UNION ALL S2.
		int select = 0;
		Iterator<Node> it = n.childrenIterator();
		while (it.hasNext()) {
			Node ch = it.next();
			if (ch instanceof SelectSentenceNode) {
				if (select > 0) {
					sb.append(" ").append(n.getUnion(select - 1)).append(" ");
				}
				select++;
			} else {
				// Any other child, such as the LimitNode, is set off by a single space, giving S1
				// LIMIT 0,10.
				sb.append(" ");
			}
			ch.accept(this);
		}
	}

	public void visit(SelectSentenceNode n) {
		sb.append("SELECT ");
		if (n.isDistinct()) {
			sb.append("DISTINCT ");
		}
		// Children follow in tree order separated by spaces, giving SELECT DISTINCT a, b FROM t
		// WHERE ...
		children(n, " ");
	}

	public void visit(SelectListNode n) {
		children(n, ", ");
	}

	public void visit(SelectColumnNode n) {
		children(n, " ");
		if (n.getAlias() != null) {
			sb.append(" AS ").append(n.getAlias());
		}
	}

	public void visit(FromNode n) {
		sb.append("FROM ");
		Iterator<Node> it = n.childrenIterator();
		while (it.hasNext()) {
			tableRef(it.next());
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
	}

	public void visit(JoinedNode n) {
		// Child 0 is the left source, child 1 the right source and child 2 the OnNode; a left
		// child that is itself a join is written by its own visit, so joins chain left to right.
		tableRef(n.getChild(0));
		sb.append(n.isOptional() ? " OPTIONAL JOIN " : " JOIN ");
		tableRef(n.getChild(1));
		sb.append(" ON ");
		n.getChild(2).accept(this);
	}

	public void visit(OnNode n) {
		children(n, " ");
	}

	public void visit(WhereNode n) {
		sb.append("WHERE ");
		children(n, " ");
	}

	public void visit(GroupNode n) {
		sb.append("GROUP BY ");
		children(n, " ");
	}

	public void visit(GroupListNode n) {
		children(n, ", ");
	}

	public void visit(HavingNode n) {
		sb.append("HAVING ");
		children(n, " ");
	}

	public void visit(OrderByNode n) {
		sb.append("ORDER BY ");
		children(n, ", ");
	}

	public void visit(OrderNode n) {
		children(n, " ");
		// The direction is always written, so an ascending item comes out with an explicit ASC.
		sb.append(n.isAsc() ? " ASC" : " DESC");
	}

	public void visit(LimitNode n) {
		// The two slice values become LIMIT a,b, with no space after the comma.
		sb.append("LIMIT ").append(n.getSlice()[0]).append(",").append(n.getSlice()[1]);
	}

	public void visit(ConceptDeclareNode n) {
		sb.append(n.getConcept()).append(" ").append(n.getIden());
	}

	public void visit(OneRelationNode n) {
		sb.append(n.getIden()).append(".").append(n.getRelation());
	}

	public void visit(AllRelationNode n) {
		sb.append(n.getIden()).append(".*");
	}

	public void visit(IdentiferNode n) {
		sb.append(n.getIden());
	}

	public void visit(VariableNode n) {
		sb.append(":").append(n.getName());
	}

	public void visit(ConstNode n) {
		// The value is appended exactly as returned, so any quoting of string constants must
		// already be part of it.
		sb.append(n.getValue());
	}

	public void visit(NullNode n) {
		sb.append("NULL");
	}

	public void visit(CompExpressionNode n) {
		binary(n, n.getOperator());
	}

	public void visit(LogicalExpressionNode n) {
		binary(n, n.getOperator());
	}

	public void visit(MathExpressionNode n) {
		binary(n, n.getOperator());
	}

	public void visit(BracketNode n) {
		sb.append("(");
		children(n, " ");
		sb.append(")");
	}

	public void visit(FunctionNode n) {
		sb.append(n.getName()).append("(");
		if (n.isDistinct()) {
			sb.append("DISTINCT ");
		}
		// Arguments are comma-separated without spaces, e.g. SUM(DISTINCT a) or f(a,b).
		children(n, ",");
		sb.append(")");
	}

	public void visit(MemFunctionNode n) {
		sb.append(":").append(n.getName()).append("(");
		children(n, ",");
		sb.append(")");
	}

	public void visit(LocalSqlFunctionNode n) {
		sb.append("sql.").append(n.getName()).append("(");
		children(n, ",");
		sb.append(")");
	}

	public void visit(CastNode n) {
		// The child expression comes first and the target type last: CAST(a AS type).
		sb.append("CAST(");
		children(n, " ");
		sb.append(" AS ").append(n.getType()).append(")");
	}

	public void visit(CaseNode n) {
		sb.append("CASE ");
		// WHEN and ELSE children write their own keywords, so the output reads CASE WHEN c THEN r
		// ELSE e END.
		children(n, " ");
		sb.append(" END");
	}

	public void visit(WhenNode n) {
		sb.append("WHEN ");
		n.getChild(0).accept(this);
		sb.append(" THEN ");
		n.getChild(1).accept(this);
	}

	public void visit(ElseNode n) {
		sb.append("ELSE ");
		children(n, " ");
	}

	public void visit(ExistsNode n) {
		sb.append("EXISTS (");
		children(n, " ");
		sb.append(")");
	}

	public void visit(InNode n) {
		// Child 0 is the tested expression and the rest form the list, so children x, 1, 2 give x
		// IN (1,2); with only one child the list is empty: x IN ().
		n.getChild(0).accept(this);
		sb.append(n.isNot() ? " NOT IN (" : " IN (");
		for (int i = 1; i < n.childrenCount(); i++) {
			if (i > 1) {
				sb.append(",");
			}
			n.getChild(i).accept(this);
		}
		sb.append(")");
	}
}
