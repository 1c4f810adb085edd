/*
 * Stand-in for org.eclipse.core.resources.ICommonListener, which no Eclipse release has (it came with a
 * patched workspace that offered addCommonListenerListener; StudioStartup looks that method up by reflection
 * and skips it when the workspace lacks it). Only the method GetRuntimeJsClassNameListener implements.
 */
package org.eclipse.core.resources;

import java.util.Map;

public interface ICommonListener {

	/**
	 * 处理名为eventName的事件，参数与结果都放在params中
	 */
	public void fire(String eventName, Map<String, Object> params);
}
