package com.callavel.design.model.ksql.node;

import com.callavel.design.model.ksql.visitor.Visitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 整条查询语句：一个或多个以 union 连接的 SelectSentenceNode，及可选的 LimitNode
 */
public class QuerySentence extends Node {
	// 第 i 个 union 关键字（"UNION" 或 "UNION ALL"），位于第 i+1 个 select 之前
	private List<String> unions = new ArrayList<String>();

	public void addUnion(String union) {
		unions.add(union);
	}

	public String getUnion(int index) {
		return unions.get(index);
	}

	/**
	 * limit a,b 的两个数；无 limit 时返回 null
	 */
	public int[] getSlice() {
		Iterator<Node> it = childrenIterator();
		while (it.hasNext()) {
			Node n = it.next();
			if (n instanceof LimitNode) {
				return ((LimitNode) n).getSlice();
			}
		}
		return null;
	}

	public void accept(Visitor v) {
		v.visit(this);
	}
}
