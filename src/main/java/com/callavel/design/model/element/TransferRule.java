/*
 * Describes one transfer rule: a condition and a task assignment mode, two boolean flags, and
 * nested executor range and task relation values. Setters route values through setProperty, and
 * the boolean setters pass primitive booleans.
 */
package com.callavel.design.model.element;

/**
 * 转发规则：&lt;transfer-rule condition="" task-assign-mode=""&gt;
 */
public class TransferRule extends BaseMElement {
	private String condition;
	private String taskAssignMode;
	private boolean dialogEnabled;
	private boolean saveEnabled;
	/**
	 * No setter is declared for this field or for taskRelationValue, so here they are only read.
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

	public boolean isDialogEnabled() {
		return dialogEnabled;
	}

	public void setDialogEnabled(boolean dialogEnabled) {
		setProperty("dialogEnabled", dialogEnabled);
	}

	public boolean isSaveEnabled() {
		return saveEnabled;
	}

	public void setSaveEnabled(boolean saveEnabled) {
		setProperty("saveEnabled", saveEnabled);
	}

	public ExecutorRange getExecutorRange() {
		return executorRange;
	}

	public TaskRelationValue getTaskRelationValue() {
		return taskRelationValue;
	}
}
