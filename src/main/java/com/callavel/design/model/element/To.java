/*
 * Names the target activity of a flow or rollback; setActivity goes through setProperty.
 */
package com.callavel.design.model.element;

/**
 * 流转或回退的目标：&lt;to activity=""/&gt;
 */
public class To extends BaseMElement {
	private String activity;

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		setProperty("activity", activity);
	}
}
