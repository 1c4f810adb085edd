/*
 * Holds the single action attribute of an auto action; the annotation marks it with refType
 * ACTION, and the setter notifies the owner document.
 */
package com.callavel.design.model.element;

import com.callavel.design.model.annotation.ValidateConfig;

/**
 * 自动执行的动作：&lt;auto-action action=""/&gt;
 */
public class AutoAction extends BaseMElement {
	@ValidateConfig(refType = "ACTION")
	private String action;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		setProperty("action", action);
	}
}
