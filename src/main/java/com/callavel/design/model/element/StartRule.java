/*
 * Process start rule with a condition string set through setProperty and a single
 * task-relation-value child that starts null.
 */
package com.callavel.design.model.element;

/**
 * 流程启动规则：&lt;start-rule condition=""&gt;&lt;task-relation-value/&gt;&lt;/start-rule&gt;
 */
public class StartRule extends BaseMElement {
	private String condition;
	private TaskRelationValue taskRelationValue;

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		setProperty("condition", condition);
	}

	public TaskRelationValue getTaskRelationValue() {
		return taskRelationValue;
	}
}
