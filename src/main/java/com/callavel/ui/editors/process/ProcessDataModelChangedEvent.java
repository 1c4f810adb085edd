/*
 * An event object that a process data model sends to its listeners, carrying the changed element
 * and one of the ADD, CHANGED or RELOAD type codes; getSource returns the model.
 */
package com.callavel.ui.editors.process;

import com.callavel.design.model.element.IMElement;

import java.util.EventObject;

/**
 * 流程数据模型变化事件
 */
public class ProcessDataModelChangedEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public static final int ADD = 1;// 增加元素
	public static final int CHANGED = 2;// 数据变化(删除、连线、撤销等)
	public static final int RELOAD = 3;// 重新加载了文档

	private IMElement element;
	/**
	 * Holds one of the three constants above; the constructor does not check the value.
	 */
	private int eventType;

	/**
	 * @param source 数据模型
	 * @param element 变化的元素，重新加载时为null
	 * @param eventType 事件类型
	 */
	public ProcessDataModelChangedEvent(Object source, IMElement element, int eventType) {
		super(source);
		this.element = element;
		this.eventType = eventType;
	}

	public IMElement getElement() {
		return element;
	}

	public int getEventType() {
		return eventType;
	}
}
