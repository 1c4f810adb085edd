/*
 * Starts a Java program in a separate VM for a given JDK through JDT's IVMRunner, in run or debug
 * mode. runVM builds a VMRunnerConfiguration from its arguments and can save a matching Java
 * Application launch configuration through saveLaunchConfiguration. It can also register the
 * Launch with the debug launch manager so the launch shows in the Debug view and console. It then
 * runs the program and labels each created process. The returned Launch holds those processes.
 */
package com.callavel.studio.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

import com.callavel.studio.StudioPlugin2;

/**
 * 用指定的jdk启动一个java程序
 */
public class VMLauncherUtility {

	/**
	 * 启动java虚拟机运行指定的类
	 * 
	 * @param vmInstall 使用的jdk
	 * @param label 进程显示的名称
	 * @param classToLaunch 主类
	 * @param classpath 类路径
	 * @param bootClasspath 启动类路径
	 * @param vmArgs 虚拟机参数(空格分隔)
	 * @param prgArgs 程序参数(空格分隔)
	 * @param workingDirectory 工作目录，null为当前目录
	 * @param debug 是否以调试方式启动
	 * @param showInDebugger 是否在调试视图(及控制台)中显示
	 * @param saveConfig 是否保存为启动配置
	 */
	public static Launch runVM(IVMInstall vmInstall, String label, String classToLaunch, String[] classpath,
			String[] bootClasspath, String vmArgs, String prgArgs, String workingDirectory, boolean debug,
			boolean showInDebugger, boolean saveConfig) throws CoreException {
		// The mode string selects both the runner and the mode recorded on the Launch.
		String mode = debug ? ILaunchManager.DEBUG_MODE : ILaunchManager.RUN_MODE;
		IVMRunner runner = vmInstall.getVMRunner(mode);
		// A JDK without a runner for this mode ends the call with a CoreException that names the
		// JDK and the mode.
		if (runner == null) {
			throw new CoreException(new Status(IStatus.ERROR, StudioPlugin2.PLUGIN_ID, "jdk[" + vmInstall.getName()
					+ "]不支持" + mode + "方式启动"));
		}

		VMRunnerConfiguration vmConfig = new VMRunnerConfiguration(classToLaunch, classpath);
		// parseArguments splits on whitespace but honours quotes, so -Da="x y" stays one argument.
		// A null string counts as no arguments.
		vmConfig.setVMArguments(DebugPlugin.parseArguments(vmArgs == null ? "" : vmArgs));
		vmConfig.setProgramArguments(DebugPlugin.parseArguments(prgArgs == null ? "" : prgArgs));
		// A null or empty boot classpath leaves the JDK's default boot classpath in place.
		if (bootClasspath != null && bootClasspath.length > 0) {
			vmConfig.setBootClassPath(bootClasspath);
		}
		if (workingDirectory != null) {
			vmConfig.setWorkingDirectory(workingDirectory);
		}

		ILaunchConfiguration config = null;
		if (saveConfig) {
			// The saved configuration records the main type, VM and program arguments, working
			// directory and classpath.
			config = saveLaunchConfiguration(label, classToLaunch, classpath, vmArgs, prgArgs, workingDirectory);
		}

		// config is null unless saveConfig is set, and the Launch can still be run without it.
		Launch launch = new Launch(config, mode, null);
		if (showInDebugger) {
			// 进程控制台由调试界面插件创建，它启动后才监听启动
			DebugUITools.getPreferenceStore();
			// The launch is registered before run, so the launch manager already knows it when the
			// runner attaches its processes. Without showInDebugger the launch stays unregistered.
			DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
		}
		runner.run(vmConfig, launch, null);
		for (IProcess process : launch.getProcesses()) {
			// Set after run because the processes exist only once the runner has started them.
			// This replaces the runner's own label.
			process.setAttribute(IProcess.ATTR_PROCESS_LABEL, label);
		}
		return launch;
	}

	/**
	 * Creates and saves a Java Application launch configuration whose name is derived from label
	 * and made unique by the launch manager.
	 */
	private static ILaunchConfiguration saveLaunchConfiguration(String label, String classToLaunch, String[] classpath,
			String vmArgs, String prgArgs, String workingDirectory) throws CoreException {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager
				.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
		ILaunchConfigurationWorkingCopy wc = type.newInstance(null, manager.generateLaunchConfigurationName(label));
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, classToLaunch);
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArgs);
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, prgArgs);
		if (workingDirectory != null) {
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, workingDirectory);
		}
		List<String> mementos = new ArrayList<String>();
		for (String entry : classpath) {
			// Each classpath string becomes an archive runtime classpath entry, stored by its
			// memento.
			mementos.add(JavaRuntime.newArchiveRuntimeClasspathEntry(new Path(entry)).getMemento());
		}
		// Turning off the default classpath makes the launch use the explicit entries listed
		// below.
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, mementos);
		return wc.doSave();
	}
}
