/*
 * Turns KSQL text into a tree of Node objects in two passes: tokenize splits the whole text into
 * typed tokens that end with an EOF token, and recursive-descent methods then walk them with pos
 * as the shared cursor. Each grammar rule is a method that consumes tokens through the peek, next,
 * accept and expect helpers and builds its node. Expression methods nest by precedence: OR, AND,
 * NOT, one comparison, + - ||, * / %, unary minus, then primary terms. tokens and pos are instance
 * fields that parse resets, so one instance handles one text at a time.
 */
package com.callavel.design.model.ksql;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * KSQL解析器（递归下降），把KSQL文本解析成语法树：
 * 
 * <pre>
 * query      : select (UNION [ALL] select)* [LIMIT n, n]
 * select     : SELECT [DISTINCT] column (, column)* FROM tableRef (, tableRef)*
 *              [WHERE expr] [GROUP BY expr (, expr)* [HAVING expr]] [ORDER BY expr [ASC|DESC] (, ...)*]
 * column     : expr [[AS] 别名]
 * tableRef   : item ([OPTIONAL] JOIN tableRef ON expr)*
 * item       : 概念 [AS] 别名 | ( select ) [AS] 别名
 * expr       : OR、AND、NOT，比较（= &lt;&gt; != &lt; &lt;= &gt; &gt;= [NOT] LIKE、IS [NOT] NULL、[NOT] IN (...)、EXISTS (select)），
 *              + - * / % ||，负号；E、E.r、E.*、常量、NULL、:变量、:内存函数(...)、函数(...)、sql.本地函数(...)、
 *              CAST(expr AS 类型)、CASE ... END、(expr)、(select)
 * </pre>
 * 
 * 关键字不区分大小写；语法错误抛出 KSQLException
 */
public class KSQLParser {
	/**
	 * Token kinds; IDENT also covers keywords, which are told apart by their text, ignoring case.
	 */
	private static final int IDENT = 0;
	private static final int NUMBER = 1;
	private static final int STRING = 2;
	private static final int VAR = 3;
	private static final int SYMBOL = 4;
	private static final int EOF = 5;

	// 保留字，不能用作概念名、别名
	private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(new String[] { "select", "distinct",
			"from", "where", "group", "by", "having", "order", "asc", "desc", "limit", "union", "all", "join",
			"optional", "on", "as", "and", "or", "not", "like", "in", "is", "null", "exists", "case", "when", "then",
			"else", "end" }));

	/**
	 * One lexical unit with the 1-based line and column of its first character; only error() reads
	 * the position.
	 */
	private static class Token {
		int type;
		String text;
		int line;
		int column;

		Token(int type, String text, int line, int column) {
			this.type = type;
			this.text = text;
			this.line = line;
			this.column = column;
		}
	}

	private List<Token> tokens;
	private int pos;

	/**
	 * Resets the token list and cursor, parses one query, then demands that every token was used,
	 * so trailing text such as an extra ")" is an error rather than ignored.
	 */
	public QuerySentence parse(String ksql) {
		tokens = tokenize(ksql);
		pos = 0;
		QuerySentence query = query();
		if (peek().type != EOF) {
			throw error(peek(), "语句结束");
		}
		return query;
	}

	/*
	 * 词法分析
	 */
	private List<Token> tokenize(String s) {
		List<Token> list = new ArrayList<Token>();
		int i = 0, line = 1, lineStart = 0;
		int len = s.length();
		while (i < len) {
			char c = s.charAt(i);
			// Newlines are checked before general whitespace so the line count advances; '\r' is
			// skipped as plain whitespace.
			if (c == '\n') {
				line++;
				lineStart = i + 1;
				i++;
				continue;
			}
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			int start = i;
			int startLine = line;
			int column = i - lineStart + 1;
			if (isIdentStart(c)) {
				while (i < len && isIdentPart(s.charAt(i)))
					i++;
				list.add(new Token(IDENT, s.substring(start, i), line, column));
			} else if (Character.isDigit(c)) {
				while (i < len && Character.isDigit(s.charAt(i)))
					i++;
				// A dot joins the number only when a digit follows it, so "1.5" is one token while
				// "1." gives NUMBER "1" and then a "." symbol.
				if (i + 1 < len && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1))) {
					i++;
					while (i < len && Character.isDigit(s.charAt(i)))
						i++;
				}
				list.add(new Token(NUMBER, s.substring(start, i), line, column));
			} else if (c == '\'') {
				// The token text keeps the quotes and any doubled '' escape. Newlines inside the
				// string still advance line, so later tokens get correct positions, and the token
				// reports where the string began.
				i++;
				while (true) {
					if (i >= len) {
						throw new KSQLException("第" + startLine + "行第" + column + "列的字符串缺少结束的单引号");
					}
					if (s.charAt(i) == '\'') {
						if (i + 1 < len && s.charAt(i + 1) == '\'') {
							i += 2;
							continue;
						}
						i++;
						break;
					}
					if (s.charAt(i) == '\n') {
						line++;
						lineStart = i + 1;
					}
					i++;
				}
				list.add(new Token(STRING, s.substring(start, i), startLine, column));
			} else if (c == ':' && i + 1 < len && isIdentStart(s.charAt(i + 1))) {
				i++;
				while (i < len && isIdentPart(s.charAt(i)))
					i++;
				list.add(new Token(VAR, s.substring(start + 1, i), line, column));
			} else {
				// Two-character operators are tried first so "<=" is not split into "<" and "="; a
				// lone "!" or "|" matches neither list and is rejected.
				String two = i + 1 < len ? s.substring(i, i + 2) : "";
				if (two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("!=") || two.equals("||")) {
					i += 2;
				} else if ("=<>+-*/%(),.".indexOf(c) != -1) {
					i++;
				} else {
					throw new KSQLException("第" + line + "行第" + column + "列有无法识别的字符“" + c + "”");
				}
				list.add(new Token(SYMBOL, s.substring(start, i), line, column));
			}
		}
		list.add(new Token(EOF, "", line, len - lineStart + 1));
		return list;
	}

	private static boolean isIdentStart(char c) {
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isIdentPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/*
	 * 记号的读取
	 */
	private Token peek() {
		return tokens.get(pos);
	}

	/**
	 * Looks ahead without consuming; positions past the end fall back to the final EOF token.
	 */
	private Token peek(int ahead) {
		return tokens.get(Math.min(pos + ahead, tokens.size() - 1));
	}

	/**
	 * Never moves past EOF, so repeated reads at the end keep returning EOF rather than failing.
	 */
	private Token next() {
		Token t = tokens.get(pos);
		if (t.type != EOF) {
			pos++;
		}
		return t;
	}

	private static boolean isKeyword(Token t, String keyword) {
		return t.type == IDENT && t.text.equalsIgnoreCase(keyword);
	}

	private static boolean isSymbol(Token t, String symbol) {
		return t.type == SYMBOL && t.text.equals(symbol);
	}

	private boolean acceptKeyword(String keyword) {
		if (isKeyword(peek(), keyword)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expectKeyword(String keyword) {
		if (!acceptKeyword(keyword)) {
			throw error(peek(), keyword.toUpperCase());
		}
	}

	private boolean acceptSymbol(String symbol) {
		if (isSymbol(peek(), symbol)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expectSymbol(String symbol) {
		if (!acceptSymbol(symbol)) {
			throw error(peek(), "“" + symbol + "”");
		}
	}

	/**
	 * Reserved words are compared in lower case; words outside RESERVED, such as cast or sql,
	 * still count as names.
	 */
	private boolean isName(Token t) {
		return t.type == IDENT && !RESERVED.contains(t.text.toLowerCase());
	}

	// 非保留字的标识符：概念名、别名
	private String name(String what) {
		if (!isName(peek())) {
			throw error(peek(), what);
		}
		return next().text;
	}

	/**
	 * Takes only a NUMBER token without a dot; a minus is a separate symbol, so negative values
	 * are rejected, and a digit run too large for int makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private int integer() {
		Token t = peek();
		if (t.type != NUMBER || t.text.indexOf('.') != -1) {
			throw error(t, "整数");
		}
		next();
		return Integer.parseInt(t.text);
	}

	/**
	 * At EOF there is no text to quote, so the message only says the statement is incomplete;
	 * otherwise it gives the token's line, column and text beside what was expected.
	 */
	private KSQLException error(Token t, String expected) {
		if (t.type == EOF) {
			return new KSQLException("KSQL语句不完整，结尾处应为" + expected);
		}
		return new KSQLException("第" + t.line + "行第" + t.column + "列附近有语法错误：应为" + expected + "，实际为“" + t.text + "”");
	}

	/*
	 * 语句
	 */
	private QuerySentence query() {
		// Children are the selects in order and may end with a LimitNode; addUnion records one
		// union keyword for each extra select.
		QuerySentence query = new QuerySentence();
		query.addChild(select());
		while (acceptKeyword("union")) {
			query.addUnion(acceptKeyword("all") ? "UNION ALL" : "UNION");
			query.addChild(select());
		}
		// LIMIT follows every union and applies to the whole query; it needs both numbers, as in
		// "limit 0, 20".
		if (acceptKeyword("limit")) {
			int first = integer();
			expectSymbol(",");
			query.addChild(new LimitNode(first, integer()));
		}
		return query;
	}

	/**
	 * Clauses must come in the order SELECT, FROM, WHERE, GROUP BY, ORDER BY; the children are the
	 * select list, the from node, then whichever optional clause nodes are present, in that order.
	 */
	private SelectSentenceNode select() {
		expectKeyword("select");
		SelectSentenceNode select = new SelectSentenceNode();
		select.setDistinct(acceptKeyword("distinct"));

		SelectListNode list = new SelectListNode();
		do {
			list.addChild(selectColumn());
		} while (acceptSymbol(","));
		select.addChild(list);

		expectKeyword("from");
		FromNode from = new FromNode();
		do {
			from.addChild(tableRef());
		} while (acceptSymbol(","));
		select.addChild(from);

		if (acceptKeyword("where")) {
			WhereNode where = new WhereNode();
			where.addChild(expression());
			select.addChild(where);
		}
		if (acceptKeyword("group")) {
			expectKeyword("by");
			GroupNode group = new GroupNode();
			GroupListNode groupList = new GroupListNode();
			do {
				groupList.addChild(expression());
			} while (acceptSymbol(","));
			group.addChild(groupList);
			// HAVING is only looked for right after GROUP BY, so it becomes a child of the group
			// node, never of the select.
			if (acceptKeyword("having")) {
				HavingNode having = new HavingNode();
				having.addChild(expression());
				group.addChild(having);
			}
			select.addChild(group);
		}
		if (acceptKeyword("order")) {
			expectKeyword("by");
			OrderByNode orderBy = new OrderByNode();
			do {
				Node e = expression();
				boolean asc = true;
				if (acceptKeyword("desc")) {
					asc = false;
				} else {
					acceptKeyword("asc");
				}
				OrderNode order = new OrderNode(asc);
				order.addChild(e);
				orderBy.addChild(order);
			} while (acceptSymbol(","));
			select.addChild(orderBy);
		}
		return select;
	}

	/**
	 * An alias may follow without AS only if the next token is a non-reserved name: in "count(*)
	 * total from", total becomes the alias and from is left for the caller.
	 */
	private SelectColumnNode selectColumn() {
		Node e = expression();
		String alias = null;
		if (acceptKeyword("as")) {
			alias = name("列别名");
		} else if (isName(peek())) {
			alias = next().text;
		}
		SelectColumnNode column = new SelectColumnNode(alias);
		column.addChild(e);
		return column;
	}

	/**
	 * Joins written one after another build left-deep, so "A a join B b on x join C c on y" gives
	 * join(join(A,B),C). The right side comes from a recursive call, so a join still waiting for
	 * its ON nests on the right: "A a join B b join C c on x on y" gives join(A, join(B,C)).
	 */
	private Node tableRef() {
		Node left = tableItem();
		while (isKeyword(peek(), "join") || isKeyword(peek(), "optional")) {
			boolean optional = acceptKeyword("optional");
			expectKeyword("join");
			// 右边不带 on 的 join 属于右边（嵌套 join）
			Node right = tableRef();
			expectKeyword("on");
			OnNode on = new OnNode();
			on.addChild(expression());

			JoinedNode join = new JoinedNode(optional);
			join.addChild(left);
			join.addChild(right);
			join.addChild(on);
			left = join;
		}
		return left;
	}

	/**
	 * Both a parenthesised subquery and a concept must carry an alias; AS before the alias is
	 * optional.
	 */
	private Node tableItem() {
		if (acceptSymbol("(")) {
			SelectSentenceNode select = select();
			expectSymbol(")");
			acceptKeyword("as");
			select.setAlias(name("子查询的别名"));
			return select;
		}
		String concept = name("概念名");
		acceptKeyword("as");
		return new ConceptDeclareNode(concept, name("概念别名"));
	}

	/*
	 * 表达式
	 */
	private Node expression() {
		// OR binds loosest and AND tighter, both left-associative, so "a or b and c" becomes a OR
		// (b AND c).
		Node left = and();
		while (acceptKeyword("or")) {
			left = logical("OR", left, and());
		}
		return left;
	}

	private Node and() {
		Node left = not();
		while (acceptKeyword("and")) {
			left = logical("AND", left, not());
		}
		return left;
	}

	private Node logical(String operator, Node left, Node right) {
		LogicalExpressionNode n = new LogicalExpressionNode(operator);
		n.addChild(left);
		n.addChild(right);
		return n;
	}

	/**
	 * Recursive so that NOT NOT x nests two NOT nodes; NOT covers a single predicate, so "not a
	 * and b" is (NOT a) AND b.
	 */
	private Node not() {
		if (acceptKeyword("not")) {
			LogicalExpressionNode n = new LogicalExpressionNode("NOT");
			n.addChild(not());
			return n;
		}
		return predicate();
	}

	/**
	 * At most one comparison is parsed per predicate, so in "a = b = c" the "= c" is left to the
	 * caller, which then reports a syntax error at it.
	 */
	private Node predicate() {
		if (acceptKeyword("exists")) {
			expectSymbol("(");
			ExistsNode exists = new ExistsNode();
			exists.addChild(select());
			expectSymbol(")");
			return exists;
		}
		Node left = additive();
		Token t = peek();
		if (t.type == SYMBOL && (t.text.equals("=") || t.text.equals("<>") || t.text.equals("!=") || t.text.equals("<")
				|| t.text.equals("<=") || t.text.equals(">") || t.text.equals(">="))) {
			next();
			// The operator text stays as written, so "<>" and "!=" remain different operators in
			// the tree.
			return compare(t.text, left, additive());
		} else if (acceptKeyword("like")) {
			return compare("LIKE", left, additive());
		} else if (acceptKeyword("is")) {
			boolean not = acceptKeyword("not");
			expectKeyword("null");
			return compare(not ? "IS NOT" : "IS", left, new NullNode());
		} else if (isKeyword(t, "not") && (isKeyword(peek(1), "like") || isKeyword(peek(1), "in"))) {
			next();
			if (acceptKeyword("like")) {
				return compare("NOT LIKE", left, additive());
			}
			next();
			return in(left, true);
		} else if (acceptKeyword("in")) {
			return in(left, false);
		}
		return left;
	}

	private Node compare(String operator, Node left, Node right) {
		CompExpressionNode n = new CompExpressionNode(operator);
		n.addChild(left);
		n.addChild(right);
		return n;
	}

	/**
	 * The left operand is the first child, followed by either one subquery or one or more value
	 * expressions; empty parentheses are an error.
	 */
	private Node in(Node left, boolean not) {
		InNode n = new InNode(not);
		n.addChild(left);
		expectSymbol("(");
		if (isKeyword(peek(), "select")) {
			n.addChild(select());
		} else {
			do {
				n.addChild(expression());
			} while (acceptSymbol(","));
		}
		expectSymbol(")");
		return n;
	}

	/**
	 * Concatenation || shares the precedence of + and -, and all three associate left: "1 - 2 - 3"
	 * is (1 - 2) - 3.
	 */
	private Node additive() {
		Node left = multiplicative();
		while (isSymbol(peek(), "+") || isSymbol(peek(), "-") || isSymbol(peek(), "||")) {
			left = math(next().text, left, multiplicative());
		}
		return left;
	}

	private Node multiplicative() {
		Node left = unary();
		while (isSymbol(peek(), "*") || isSymbol(peek(), "/") || isSymbol(peek(), "%")) {
			left = math(next().text, left, unary());
		}
		return left;
	}

	private Node math(String operator, Node left, Node right) {
		MathExpressionNode n = new MathExpressionNode(operator);
		n.addChild(left);
		n.addChild(right);
		return n;
	}

	/**
	 * A minus directly before a number folds into the constant, so "-5" is ConstNode "-5"; before
	 * anything else it becomes a one-child "-" node, as in "-E.a".
	 */
	private Node unary() {
		if (acceptSymbol("-")) {
			if (peek().type == NUMBER) {
				return new ConstNode("-" + next().text);
			}
			MathExpressionNode n = new MathExpressionNode("-");
			n.addChild(unary());
			return n;
		}
		return primary();
	}

	private Node primary() {
		Token t = peek();
		// A parenthesis holds either a subquery or an expression, chosen by whether SELECT comes
		// next; both are wrapped in a BracketNode.
		if (acceptSymbol("(")) {
			BracketNode bracket = new BracketNode();
			if (isKeyword(peek(), "select")) {
				bracket.addChild(select());
			} else {
				bracket.addChild(expression());
			}
			expectSymbol(")");
			return bracket;
		}
		if (t.type == NUMBER || t.type == STRING) {
			next();
			return new ConstNode(t.text);
		}
		// A variable followed by "(" is a memory function call, so ":f(1)" and ":f" give different
		// nodes.
		if (t.type == VAR) {
			next();
			if (acceptSymbol("(")) {
				return arguments(new MemFunctionNode(t.text));
			}
			return new VariableNode(t.text);
		}
		if (acceptKeyword("null")) {
			return new NullNode();
		}
		if (acceptKeyword("case")) {
			return caseExpression();
		}
		// cast is not reserved, so it means CAST only when "(" follows and is otherwise an
		// ordinary name; pos += 2 skips both tokens.
		if (isKeyword(t, "cast") && isSymbol(peek(1), "(")) {
			pos += 2;
			Node e = expression();
			expectKeyword("as");
			String type = name("类型");
			// Sizes are appended to the type text, so "decimal(10, 2)" becomes the type string
			// "decimal(10,2)".
			if (acceptSymbol("(")) {
				type += "(" + integer();
				if (acceptSymbol(",")) {
					type += "," + integer();
				}
				expectSymbol(")");
				type += ")";
			}
			expectSymbol(")");
			CastNode cast = new CastNode(type);
			cast.addChild(e);
			return cast;
		}
		// Any other non-reserved name starts a function call, a dotted reference or a bare
		// identifier; a reserved word or a symbol here is reported as a missing expression.
		String name = name("表达式");
		if (acceptSymbol("(")) {
			FunctionNode fn = new FunctionNode(name);
			fn.setDistinct(acceptKeyword("distinct"));
			return arguments(fn);
		}
		if (acceptSymbol(".")) {
			if (acceptSymbol("*")) {
				return new AllRelationNode(name);
			}
			// 点后面的关系名可以与关键字同名
			if (peek().type != IDENT) {
				throw error(peek(), "关系名");
			}
			String relation = next().text;
			// The prefix sql, in any case, followed by "(" makes a local database function, so in
			// "SQL.upper(E.a)" upper is the function name.
			if (name.equalsIgnoreCase("sql") && acceptSymbol("(")) {
				return arguments(new LocalSqlFunctionNode(relation));
			}
			return new OneRelationNode(name, relation);
		}
		return new IdentiferNode(name);
	}

	// 函数参数，左括号已读；count(*) 中的 * 作为标识符
	private Node arguments(Node fn) {
		// Empty parentheses give a call with no children; "*" is accepted in any argument
		// position, not only when it stands alone.
		if (acceptSymbol(")")) {
			return fn;
		}
		do {
			if (acceptSymbol("*")) {
				fn.addChild(new IdentiferNode("*"));
			} else {
				fn.addChild(expression());
			}
		} while (acceptSymbol(","));
		expectSymbol(")");
		return fn;
	}

	/**
	 * An operand is parsed only when WHEN does not come next; the children are then that optional
	 * operand, one WhenNode per branch holding condition then result, and an optional ElseNode.
	 */
	private Node caseExpression() {
		CaseNode node = new CaseNode();
		if (!isKeyword(peek(), "when")) {
			node.addChild(expression());
		}
		// At least one WHEN branch is required, so "case x end" is rejected.
		if (!isKeyword(peek(), "when")) {
			throw error(peek(), "WHEN");
		}
		while (acceptKeyword("when")) {
			WhenNode when = new WhenNode();
			when.addChild(expression());
			expectKeyword("then");
			when.addChild(expression());
			node.addChild(when);
		}
		if (acceptKeyword("else")) {
			ElseNode e = new ElseNode();
			e.addChild(expression());
			node.addChild(e);
		}
		expectKeyword("end");
		return node;
	}
}
