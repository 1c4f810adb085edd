/*
 * onBrowserEvent calls this on the UI thread once handling ends, even after an error.
 */
package com.callavel.studio.ui.editors.xui.designpanel;

import org.symelin.browser.BrowseEvent;

/**
 * 浏览器事件处理完成后的回调，由websocket适配器实现，把处理结果(event的responseMap)送回浏览器
 */
public interface IBrowserEventCallback {
	public void execute(BrowseEvent event);
}
