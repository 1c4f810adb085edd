/*
 * Describes an action made available by an activity or process, with an access permission, a
 * logging flag and the public and protected parameters beneath it. Each setter hands its value to
 * setProperty under the field's own name; the getters read the fields, and the two parameter lists
 * are returned as the live fields.
 */
package com.callavel.design.model.element;

import com.callavel.design.model.annotation.ValidateConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动或流程具有的动作：&lt;has-action action="" access-permission=""&gt;，下有public、protected参数
 */
public class HasAction extends BaseMElement {
	/**
	 * Marked with ValidateConfig as a reference of type ACTION.
	 */
	@ValidateConfig(refType = "ACTION")
	private String action;
	private String accessPermission;
	/**
	 * Primitive, so an element whose flag was never set reports false.
	 */
	private boolean logEnabled;
	private List<Public> publicList = new ArrayList<Public>();
	private List<Protected> protectedList = new ArrayList<Protected>();

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		setProperty("action", action);
	}

	public String getAccessPermission() {
		return accessPermission;
	}

	public void setAccessPermission(String accessPermission) {
		setProperty("accessPermission", accessPermission);
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}

	public void setLogEnabled(boolean logEnabled) {
		setProperty("logEnabled", logEnabled);
	}

	public List<Public> getPublicList() {
		return publicList;
	}

	public List<Protected> getProtectedList() {
		return protectedList;
	}
}
