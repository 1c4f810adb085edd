/*
 * A single hook with no arguments, so any event data must come from the implementer's own state.
 */
package com.callavel.studio.ui.editors.xui.designpanel;

/**
 * 浏览器(COM)事件处理接口，事件接收器收到事件后调用handleEvent
 */
public interface IEventHandle {
	public void handleEvent();
}
