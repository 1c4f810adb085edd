/*
 * Holds one named task-relation expression; getters read the private fields, while setters pass
 * values to setProperty inherited from BaseMElement rather than assigning the fields.
 */
package com.callavel.design.model.element;

/**
 * 任务关系值：task-relation-value下的&lt;item name=""&gt;表达式&lt;/item&gt;
 */
public class TaskRelation extends BaseMElement {
	private String name;
	private String text;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		setProperty("text", text);
	}

	public String getTagName() {
		return "item";
	}
}
