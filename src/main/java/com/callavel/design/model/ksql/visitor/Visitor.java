/*
 * Double-dispatch interface over the KSQL tree: each node's accept calls visit(this), and Java
 * picks the overload from the static type of this, so each concrete node type needs its own method
 * here. Implementations decide the traversal themselves; KSQLVisitor, for instance, walks the
 * children inside each visit. A new node type needs a new overload here and an implementation in
 * every visitor, because with no overload matching its type its accept would not compile.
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

/**
 * KSQL语法树的访问者，每种节点一个 visit 方法；由节点的 accept 调用，是否访问子节点由访问者决定
 */
public interface Visitor {

	/**
	 * Entry point for a whole statement; its children are the SELECT nodes plus an optional
	 * LimitNode, and the union keywords are kept on the node itself.
	 */
	void visit(QuerySentence n);

	void visit(SelectSentenceNode n);

	void visit(SelectListNode n);

	void visit(SelectColumnNode n);

	void visit(FromNode n);

	/**
	 * Join nodes carry three children in fixed roles: left source, right source, then the OnNode
	 * condition.
	 */
	void visit(JoinedNode n);

	void visit(OnNode n);

	void visit(WhereNode n);

	void visit(GroupNode n);

	void visit(GroupListNode n);

	void visit(HavingNode n);

	void visit(OrderByNode n);

	/**
	 * The sort direction is read from isAsc, and the sorted expression is the node's child.
	 */
	void visit(OrderNode n);

	void visit(LimitNode n);

	void visit(ConceptDeclareNode n);

	void visit(OneRelationNode n);

	void visit(AllRelationNode n);

	void visit(IdentiferNode n);

	void visit(VariableNode n);

	void visit(ConstNode n);

	void visit(NullNode n);

	void visit(CompExpressionNode n);

	void visit(LogicalExpressionNode n);

	void visit(MathExpressionNode n);

	void visit(BracketNode n);

	void visit(FunctionNode n);

	void visit(MemFunctionNode n);

	void visit(LocalSqlFunctionNode n);

	void visit(CastNode n);

	void visit(CaseNode n);

	void visit(WhenNode n);

	void visit(ElseNode n);

	void visit(ExistsNode n);

	/**
	 * The first child is the tested expression and the remaining children form the value list;
	 * isNot selects the negated form.
	 */
	void visit(InNode n);
}
