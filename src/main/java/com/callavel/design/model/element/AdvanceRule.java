/*
 * Keeps one advance rule as plain fields: string attributes, boolean switches and a list of to
 * targets. Each setter goes through setProperty in BaseMElement, so an owner document may refuse
 * the change beforehand and is told about it afterwards. The getters read the fields directly and
 * so see only accepted values. When values arrive as text through setPropertyValue, they are
 * converted to the field type, and a missing value gives false for the boolean fields.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 流转规则：&lt;advance-rule condition=""&gt;&lt;to activity=""/&gt;&lt;/advance-rule&gt;
 */
public class AdvanceRule extends BaseMElement {
	private String condition;
	private String customizedType;
	private String forkActivity;
	private String taskJoinMode;
	private String taskWaitMode;
	private boolean customizedEnabled;
	private boolean dialogEnabled;
	private boolean ignoreExecuteMode;
	private boolean jumpEnabled;
	private boolean saveEnabled;
	private boolean taskJoin;
	private boolean taskWait;
	/**
	 * Filled by addChild, which reaches this field by the name "toList" built from the To class;
	 * adding to the returned list directly skips allChild, the parent link and any document
	 * notice.
	 */
	private List<To> toList = new ArrayList<To>();

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		// A refusal from beforePropertyChanged leaves the old condition in place.
		setProperty("condition", condition);
	}

	public String getCustomizedType() {
		return customizedType;
	}

	public void setCustomizedType(String customizedType) {
		setProperty("customizedType", customizedType);
	}

	public String getForkActivity() {
		return forkActivity;
	}

	public void setForkActivity(String forkActivity) {
		setProperty("forkActivity", forkActivity);
	}

	public String getTaskJoinMode() {
		return taskJoinMode;
	}

	public void setTaskJoinMode(String taskJoinMode) {
		setProperty("taskJoinMode", taskJoinMode);
	}

	public String getTaskWaitMode() {
		return taskWaitMode;
	}

	public void setTaskWaitMode(String taskWaitMode) {
		setProperty("taskWaitMode", taskWaitMode);
	}

	public boolean isCustomizedEnabled() {
		return customizedEnabled;
	}

	public void setCustomizedEnabled(boolean customizedEnabled) {
		setProperty("customizedEnabled", customizedEnabled);
	}

	public boolean isDialogEnabled() {
		return dialogEnabled;
	}

	public void setDialogEnabled(boolean dialogEnabled) {
		setProperty("dialogEnabled", dialogEnabled);
	}

	public boolean isIgnoreExecuteMode() {
		return ignoreExecuteMode;
	}

	public void setIgnoreExecuteMode(boolean ignoreExecuteMode) {
		setProperty("ignoreExecuteMode", ignoreExecuteMode);
	}

	public boolean isJumpEnabled() {
		return jumpEnabled;
	}

	public void setJumpEnabled(boolean jumpEnabled) {
		setProperty("jumpEnabled", jumpEnabled);
	}

	public boolean isSaveEnabled() {
		return saveEnabled;
	}

	public void setSaveEnabled(boolean saveEnabled) {
		setProperty("saveEnabled", saveEnabled);
	}

	public boolean isTaskJoin() {
		return taskJoin;
	}

	public void setTaskJoin(boolean taskJoin) {
		setProperty("taskJoin", taskJoin);
	}

	public boolean isTaskWait() {
		return taskWait;
	}

	public void setTaskWait(boolean taskWait) {
		setProperty("taskWait", taskWait);
	}

	public List<To> getToList() {
		return toList;
	}
}
