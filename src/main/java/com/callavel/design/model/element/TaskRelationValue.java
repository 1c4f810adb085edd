/*
 * Groups task-relation items under one element; the list starts empty and is returned directly, so
 * callers add items through getTaskRelationList.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务关系值列表：&lt;task-relation-value&gt;&lt;item name=""&gt;...&lt;/item&gt;&lt;/task-relation-value&gt;
 */
public class TaskRelationValue extends BaseMElement {
	private List<TaskRelation> taskRelationList = new ArrayList<TaskRelation>();

	public List<TaskRelation> getTaskRelationList() {
		return taskRelationList;
	}
}
