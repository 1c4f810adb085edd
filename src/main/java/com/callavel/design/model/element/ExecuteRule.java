/*
 * Keeps an execute rule's condition and task assignment mode as text, and its executor range and
 * task relation value as single children.
 */
package com.callavel.design.model.element;

/**
 * 执行规则(任务分配)：&lt;execute-rule condition="" task-assign-mode=""&gt;
 */
public class ExecuteRule extends BaseMElement {
	private String condition;
	private String taskAssignMode;
	/**
	 * There is no setter: addChild("executorRange", child) sets this field by reflection and drops
	 * a replaced child from allChild.
	 */
	private ExecutorRange executorRange;
	private TaskRelationValue taskRelationValue;

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		setProperty("condition", condition);
	}

	public String getTaskAssignMode() {
		return taskAssignMode;
	}

	public void setTaskAssignMode(String taskAssignMode) {
		setProperty("taskAssignMode", taskAssignMode);
	}

	public ExecutorRange getExecutorRange() {
		return executorRange;
	}

	public TaskRelationValue getTaskRelationValue() {
		return taskRelationValue;
	}
}
