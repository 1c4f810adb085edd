/*
 * Holds one Java launch configuration in static fields and starts a JVM from it. Callers first set
 * the values with configJavaVM or the individual setters, then call runJavaVM, which reads
 * whatever the fields hold at that moment. Because the state is static, every caller shares the
 * same configuration, and a later configuration replaces an earlier one.
 */
package com.callavel.studio.util;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.Launch;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * 启动jdk使用类
 */
public class JavaVMManager {
	/** VM启动需要的参数 **/

	private static String label;
	
	private static String mainClass;
	
	private static String[] classPath;
	
	private static String[] bootClassPath;
	
	private static String vmArguments;
	
	private static String programArgs;

	/**
	 * 启动JVM
	 */
	public static Launch runJavaVM() {
		try {
			// Uses the workspace's default JRE and prints its name and id to standard output
			// before launching.
			IVMInstall vmInstall = JavaRuntime.getDefaultVMInstall();
			System.out.println("jdkInfo:" + vmInstall.getName() + "===" + vmInstall.getId());
			// The trailing null and three flags are passed unchanged to VMLauncherUtility.runVM; a
			// CoreException is logged and null is returned instead of a launch.
			return VMLauncherUtility.runVM(vmInstall, label, mainClass, classPath,
					bootClassPath, vmArguments, programArgs, null, false, true,
					false);
		} catch (CoreException e) {
			LogUtil.error(e.toString(), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 配置JVM启动类
	 */
	public static void configJavaVM(String label, String mainClass,
			String[] classPath, String[] bootClassPath, String vmArguments,
			String programArgs) {
		setLabel(label);
		setMainClass(mainClass);
		setClassPath(classPath);
		setBootClassPath(bootClassPath);
		setVmArguments(vmArguments);
		setProgramArgs(programArgs);
	}

	public static String getLabel() {
		return label;
	}

	public static void setLabel(String label) {
		JavaVMManager.label = label;
	}

	public static String getMainClass() {
		return mainClass;
	}

	public static void setMainClass(String mainClass) {
		JavaVMManager.mainClass = mainClass;
	}

	public static String[] getClassPath() {
		return classPath;
	}

	public static void setClassPath(String[] classPath) {
		JavaVMManager.classPath = classPath;
	}

	public static String[] getBootClassPath() {
		return bootClassPath;
	}

	public static void setBootClassPath(String[] bootClassPath) {
		JavaVMManager.bootClassPath = bootClassPath;
	}

	public static String getVmArguments() {
		return vmArguments;
	}

	public static void setVmArguments(String vmArguments) {
		JavaVMManager.vmArguments = vmArguments;
	}

	public static String getProgramArgs() {
		return programArgs;
	}

	public static void setProgramArgs(String programArgs) {
		JavaVMManager.programArgs = programArgs;
	}
}
