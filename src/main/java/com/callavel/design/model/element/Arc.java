/*
 * Stores the from and to ends of an arc as strings; each setter passes through setProperty, so the
 * owner document can refuse it.
 */
package com.callavel.design.model.element;

/**
 * 弧：&lt;arc from="" to=""/&gt;，连接库所和活动
 */
public class Arc extends BaseMElement {
	private String from;
	private String to;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		setProperty("from", from);
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		setProperty("to", to);
	}
}
