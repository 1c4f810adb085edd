/*
 * Keeps a back rule: condition, range and then-flow-mode text, three boolean switches and the to
 * targets. The setters route through setProperty, so the owner document can refuse or observe each
 * change. Text given through setPropertyValue is trimmed and converted for the switches, where
 * "true" in any letter case gives true and anything else gives false.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 回退规则：&lt;back-rule condition="" back-range=""&gt;&lt;to activity=""/&gt;&lt;/back-rule&gt;
 */
public class BackRule extends BaseMElement {
	private String condition;
	private String backRange;
	private String thenFlowMode;
	private boolean dialogEnabled;
	private boolean ignoreExecuteMode;
	private boolean saveEnabled;
	/**
	 * Reached by addChild under the name "toList"; direct edits to this list bypass allChild.
	 */
	private List<To> toList = new ArrayList<To>();

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		setProperty("condition", condition);
	}

	public String getBackRange() {
		return backRange;
	}

	public void setBackRange(String backRange) {
		setProperty("backRange", backRange);
	}

	public String getThenFlowMode() {
		return thenFlowMode;
	}

	public void setThenFlowMode(String thenFlowMode) {
		setProperty("thenFlowMode", thenFlowMode);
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

	public boolean isSaveEnabled() {
		return saveEnabled;
	}

	public void setSaveEnabled(boolean saveEnabled) {
		setProperty("saveEnabled", saveEnabled);
	}

	public List<To> getToList() {
		return toList;
	}
}
