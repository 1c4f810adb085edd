/*
 * Keeps the range and default expressions of an executor range as text, and its kind children in
 * kindList, which addChild fills by class name; the setters notify the owner document.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 执行者范围：&lt;executor-range range-expr="" default-expr=""&gt;&lt;kind/&gt;&lt;/executor-range&gt;
 */
public class ExecutorRange extends BaseMElement {
	private String rangeExpr;
	private String defaultExpr;
	private List<Kind> kindList = new ArrayList<Kind>();

	public String getRangeExpr() {
		return rangeExpr;
	}

	public void setRangeExpr(String rangeExpr) {
		setProperty("rangeExpr", rangeExpr);
	}

	public String getDefaultExpr() {
		return defaultExpr;
	}

	public void setDefaultExpr(String defaultExpr) {
		setProperty("defaultExpr", defaultExpr);
	}

	public List<Kind> getKindList() {
		return kindList;
	}
}
