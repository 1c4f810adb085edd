/*
 * Fills a KSQL model by walking a parsed query tree as a visitor: the query's slice becomes the
 * limit, the first select sentence sets distinct and is walked, and the FROM, WHERE, ORDER, GROUP
 * and HAVING parts are written into the model. Reference and expression nodes never write to the
 * model themselves; they push tagged string arrays onto a shared stack. The enclosing column,
 * order, group-list or FROM visit walks its children first, then drains that stack to build model
 * entries. Text for expressions, conditions and sub-selects comes from getString, which renders a
 * node through a separate visitor.
 */
package com.callavel.studio.ui.commonpanel.kql;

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
import com.callavel.design.model.ksql.visitor.Visitor;
import com.callavel.studio.ui.commonpanel.kql.model.FromConcept;
import com.callavel.studio.ui.commonpanel.kql.model.FromJoin;
import com.callavel.studio.ui.commonpanel.kql.model.Group;
import com.callavel.studio.ui.commonpanel.kql.model.KSQL;
import com.callavel.studio.ui.commonpanel.kql.model.Order;
import com.callavel.studio.ui.commonpanel.kql.model.SelectColumn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class KSQLVisitor implements Visitor {
	/**
	 * True until the select list is entered; after that any SelectSentenceNode met, such as a
	 * sub-select, is pushed as text instead of walked. It is never set back, so a second walk with
	 * the same instance treats every select as nested.
	 */
	private boolean topLevel = true;
	// entries collected from child nodes: a kind tag followed by its values
	private Stack<String[]> pending = new Stack<String[]>();
	/**
	 * Target model supplied by the caller and mutated by each visit that records a clause.
	 */
	private KSQL ksql;

	public KSQLVisitor(KSQL ksql) {
		super();
		this.ksql = ksql;
	}

	public void visit(QuerySentence n) {
		// The slice becomes the limit only when it has exactly two entries; otherwise the model's
		// limit is left as it was.
		int[] slice = n.getSlice();
		if(slice != null && slice.length == 2){
			ksql.setLimit(slice);
		}
		visitChildren(n);
	}
	
	/**
	 * Dispatches each child through accept so the overload for its runtime node type runs;
	 * iterator order is the order entries land on the pending stack.
	 */
	private void visitChildren(Node n){
		Iterator<Node> it = n.childrenIterator();
		while(it.hasNext()){
			it.next().accept(this);
		}
	}

	public void visit(SelectSentenceNode n) {
		if(topLevel){
			if (n.isDistinct()) {
				ksql.setDistinct(true);
			}
			visitChildren(n);
		}else{
			// A nested select is kept whole as text with its alias, tagged sub_select, so the FROM
			// replay can turn it into a bracketed concept.
			pending.push(new String[] { "sub_select", this.getString(n), n.getAlias() });
		}
	}

	public void visit(SelectListNode n) {
		topLevel = false;
		visitChildren(n);
	}

	public void visit(SelectColumnNode n) {
		visitChildren(n);

		SelectColumn column = new SelectColumn();
		// The column is registered before it is filled; the setters below act on that same object.
		ksql.addSelectColumn(column);
		column.setAlias(n.getAlias());

		// The stack is fully drained so the next column starts empty; popping runs newest first,
		// so the earliest-pushed entry is applied last and its name wins. For example, a
		// OneRelationNode with iden a and relation name gives type relation and name a.name; tags
		// other than relation, iden and as_string are dropped.
		while (pending.size() > 0) {
			String[] data = pending.pop();
			if (data[0].equals("relation")) {
				column.setType(data[0]);
				column.setName(data[1] + "." + data[2]);
			} else if (data[0].equals("iden")) {
				column.setType("relation");
				column.setName(data[1]);
			}else if (data[0].equals("as_string")) {
				column.setType("custom");
				column.setName(data[1]);
			}
		}
	}

	public void visit(FromNode n) {
		// Only a FROM with exactly one child is read; any other shape leaves the from concept and
		// joins unset.
		if (n.childrenCount() == 1) {
			Node ch = (Node) n.childrenIterator().next();
			if (ch instanceof ConceptDeclareNode) {
				ConceptDeclareNode cdn = (ConceptDeclareNode) ch;
				FromConcept fc = new FromConcept();
				fc.setName(cdn.getConcept());
				fc.setAlias(cdn.getIden());
				ksql.setFromConcept(fc);
			} else if (ch instanceof JoinedNode) {
				this.visitChildren(n);

				// Popping reverses push order, so the loop below walks the list backwards to
				// replay entries in the order they were pushed.
				List<String[]> datas = new ArrayList<String[]>();
				while (pending.size() > 0) {
					datas.add(pending.pop());
				}

				// Holds concepts not yet consumed as the right side of a join.
				Stack<FromConcept> stack = new Stack<FromConcept>();
				for (int i = datas.size() - 1; i >= 0; i--) {
					String[] data = datas.get(i);
					System.out.println(data[0] + " " + data[1]);
					if (data[0].equals("declare")) {
						FromConcept fc = new FromConcept();
						fc.setName(data[2]);
						fc.setAlias(data[1]);
						stack.push(fc);
					} else if (data[0].equals("sub_select")) {
						FromConcept fc = new FromConcept();
						fc.setName("(" + data[1] + ")");
						fc.setAlias(data[2]);
						stack.push(fc);
					} else if (data[0].equals("on")) {
						FromJoin j = new FromJoin();
						// An on entry pairs the newest concept (popped, right side) with the one
						// beneath it (peeked, left side), leaving the left one for a following
						// join. Example: declare a A, declare b B, on cond give a join of A to B
						// with text cond, and only A stays on the stack.
						FromConcept right = stack.pop();
						FromConcept left = stack.peek();
						j.setOn(data[1]);
						j.setLeftConcept(left);
						j.setRightConcept(right);
						ksql.addFromJoin(j);
					} else if (data[0].equals("join")) {
						// A join entry is pushed after its children, so it follows its on entry
						// and marks the join that on just added.
						FromJoin j = ksql.getFromJoinList().get(ksql.getFromJoinList().size() - 1);
						j.setOptional(data[1].equals("true") ? true : false);
					}
				}
			}
		}
	}

	public void visit(JoinedNode n) {
		this.visitChildren(n);
		// Pushed after the children so that, in replay order, it comes after the declare and on
		// entries of the same join.
		pending.push(new String[] { "join", n.isOptional() + "" });
	}

	public void visit(OnNode n) {
		pending.push(new String[] { "on", this.getString(n) });
	}

	public void visit(WhereNode n) {
		// replaceFirst takes a regex: the first match of where or WHERE is removed, then spaces at
		// the ends; WHERE x > 1 becomes x > 1.
		ksql.setWhere(this.getString(n).replaceFirst("where|WHERE", "").trim());
	}

	public void visit(OrderByNode n) {
		this.visitChildren(n);
	}

	public void visit(OrderNode n) {
		this.visitChildren(n);

		Order o = new Order();
		o.setType(n.isAsc() ? "asc" : "desc");

		// As with a select column, the whole stack is drained and the earliest-pushed entry's name
		// is set last, so it is the one kept.
		while (pending.size() > 0) {
			String[] data = this.pending.pop();
			if (data[0].equals("relation")) {
				o.setName(data[1] + "." + data[2]);
			} else if (data[0].equals("iden")) {
				o.setName(data[1]);
			} else if (data[0].equals("as_string")) {
				o.setName(data[1]);
			}
		}
		ksql.addOrder(o);
	}

	public void visit(GroupNode n) {
		this.visitChildren(n);
	}

	public void visit(GroupListNode n) {
		this.visitChildren(n);
		List<Group> list = new ArrayList<Group>();
		// Each popped entry becomes one Group, newest first; an entry with another tag still
		// yields a Group with no name.
		while (pending.size() > 0) {
			String[] data = this.pending.pop();
			Group g = new Group();
			list.add(g);

			if (data[0].equals("relation")) {
				g.setName(data[1] + "." + data[2]);
			} else if (data[0].equals("iden")) {
				g.setName(data[1]);
			} else if (data[0].equals("as_string")) {
				g.setName(data[1]);
			}
		}
		// Adding the list backwards restores push order: for group by a, b the pops give b then a,
		// and the groups are added as a, b.
		for (int i = list.size() - 1; i >= 0; i--) {
			ksql.addGroup(list.get(i));
		}
	}
	public void visit(HavingNode n){
		// replace removes every literal HAVING followed by a space, not only the leading keyword,
		// and leaves other letter cases in place.
		ksql.setHaving(this.getString(n).replace("HAVING ", ""));
	}

	public void visit(OneRelationNode n) {
		pending.push(new String[] { "relation", n.getIden(), n.getRelation() });
	}

	public void visit(AllRelationNode n) {
		// A star reference is recorded as a relation named *, so a column reads back as iden.*.
		pending.push(new String[] { "relation", n.getIden(), "*" });
	}

	public void visit(IdentiferNode n) {
		pending.push(new String[] { "iden", n.getIden() });
	}

	public void visit(ConceptDeclareNode n) {
		pending.push(new String[] { "declare", n.getIden(), n.getConcept() });
	}

	/**
	 * Expressions, functions, constants and similar nodes are not walked; each is kept whole as
	 * rendered text under the as_string tag, which columns, orders and groups use as the name.
	 */
	@Override
	public void visit(CompExpressionNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(FunctionNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(MemFunctionNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(BracketNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(ConstNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(ExistsNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(LogicalExpressionNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(MathExpressionNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(LimitNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(VariableNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(CaseNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(ElseNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(WhenNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(NullNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(CastNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(LocalSqlFunctionNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}

	@Override
	public void visit(InNode n) {
		pending.push(new String[] { "as_string", this.getString(n) });
	}
	
	
	public String getString(Node n) {
		// A fresh instance of the design package's visitor renders the node back to query text on
		// each call, so no rendering state is shared with this walker.
		com.callavel.design.model.ksql.visitor.KSQLVisitor v = new com.callavel.design.model.ksql.visitor.KSQLVisitor();
		n.accept(v);
		return v.getKSQL();

	}

}
