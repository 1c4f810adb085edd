/*
 * Notice rule with a condition, a target unit, an assign mode, two flags, a list of occasions and
 * single executor-range and task-relation-value children. Strings and flags are set through
 * setProperty by field name; the children have getters only, and the occasion list is returned
 * live.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知规则：&lt;notice-rule condition="" when-to-unit=""&gt;，下有occasion、executor-range
 */
public class NoticeRule extends BaseMElement {
	private String condition;
	private String whenToUnit;
	private String taskAssignMode;
	/**
	 * Both flags are primitive and read false when never set.
	 */
	private boolean dialogEnabled;
	private boolean saveEnabled;
	private List<Occasion> occasionList = new ArrayList<Occasion>();
	/**
	 * Single children rather than lists; each starts null until one is present.
	 */
	private ExecutorRange executorRange;
	private TaskRelationValue taskRelationValue;

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		setProperty("condition", condition);
	}

	public String getWhenToUnit() {
		return whenToUnit;
	}

	public void setWhenToUnit(String whenToUnit) {
		setProperty("whenToUnit", whenToUnit);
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

	public List<Occasion> getOccasionList() {
		return occasionList;
	}

	public ExecutorRange getExecutorRange() {
		return executorRange;
	}

	public TaskRelationValue getTaskRelationValue() {
		return taskRelationValue;
	}
}
