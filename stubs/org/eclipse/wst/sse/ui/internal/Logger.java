/*
 * Stand-in for WST's org.eclipse.wst.sse.ui.internal.Logger (WST is not served for today's Eclipse).
 * Writes a message to the Eclipse error log; the level is an IStatus severity (1 = INFO).
 */
package org.eclipse.wst.sse.ui.internal;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;

public class Logger {

	private static final String PLUGIN_ID = "org.eclipse.wst.sse.ui";

	public static void log(int level, String message) {
		ILog.of(Logger.class).log(new Status(level, PLUGIN_ID, message));
	}
}
