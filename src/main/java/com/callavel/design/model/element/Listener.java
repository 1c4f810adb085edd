/*
 * Links an activity event to a handler and an action, each held as a string and set through
 * setProperty under the field's own name.
 */
package com.callavel.design.model.element;

import com.callavel.design.model.annotation.ValidateConfig;

/**
 * 活动事件的监听：&lt;listener event="" handler="" action=""/&gt;
 */
public class Listener extends BaseMElement {
	private String event;
	private String handler;
	/**
	 * Only the action is marked as an ACTION reference for validation; event and handler carry no
	 * such mark.
	 */
	@ValidateConfig(refType = "ACTION")
	private String action;

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		setProperty("event", event);
	}

	public String getHandler() {
		return handler;
	}

	public void setHandler(String handler) {
		setProperty("handler", handler);
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		setProperty("action", action);
	}
}
