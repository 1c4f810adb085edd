/*
 * Routes plugin messages to three sinks: info goes to the studio ConsoleView with an "[INFO ] "
 * prefix, and debug goes to standard output. warn and error go both to the log4j logger
 * "studioConsole" and to the Eclipse platform log under the id "com.callavel.studio". Their
 * overloads differ only in whether a Throwable is attached.
 */
package com.callavel.studio.util;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.ConsoleView;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * 插件日志
 */
public class LogUtil {
	
	private final static Logger logger = Logger.getLogger("studioConsole");
	
	/**
	 * Fetched once when the class loads, so the plugin instance must already be available the
	 * first time any LogUtil method is used.
	 */
	private final static ILog platformLog = StudioPlugin2.getDefault().getLog();
	
	/**
	 * 输出一般消息到控制台
	 * @param message
	 */
	public static void info(String message) {
		ConsoleView.println("[INFO ] "+message);	
	}
	
	/**
	 * 输出调试消息
	 * @param message
	 */
	public static void debug(String message){
		System.out.println(message);
	}
	
	/**
	 * 输出一般异常，并写入eclipse日志
	 * @param message
	 */
	public static void warn(String message) {
		log(Level.WARN, message, null);
		
		//写入eclipse平台日志
		platformLog.log(new Status(IStatus.WARNING, "com.callavel.studio", IStatus.OK, message,null));
	}
	/**
	 * 输出一般异常，并写入eclipse日志
	 * @param message
	 * @param t
	 */
	public static void warn(String message, Throwable t) {
		log(Level.WARN, message, t);
		//写入eclipse平台日志
		platformLog.log(new Status(IStatus.WARNING, "com.callavel.studio", IStatus.OK, message,t));
	}
	/**
	 * 输出错误，并写入eclipse日志
	 * @param message
	 */
	public static void error(String message) {
		log(Level.ERROR, message, null);
		//写入eclipse平台日志
		platformLog.log(new Status(IStatus.ERROR, "com.callavel.studio", IStatus.OK, message, null));
	}
	/**
	 * 输出错误，并写入eclipse日志
	 * @param message
	 * @param t
	 */
	public static void error(String message, Throwable t) {
		log(Level.ERROR, message, t);
		//写入eclipse平台日志
		platformLog.log(new Status(IStatus.ERROR, "com.callavel.studio", IStatus.OK, message, t));
	}

	public static Priority currentLevel;

	/**
	 * Records the level of the latest call in currentLevel and passes LogUtil's class name, so
	 * log4j skips this class when it looks for the caller.
	 */
	public static void log(Priority level, String message, Throwable t) {
		currentLevel = level;
		logger.log(LogUtil.class.getName(), level, message, t);
	}
}
