/*
 * OSGi activator that keeps the running instance in a static field between start and stop and
 * gives static access to the workspace and a usable Shell. It also owns at most one workspace
 * resource listener, registered on request and removed in stop before the static instance is
 * cleared.
 */
package com.callavel.studio;

import com.callavel.studio.listener.ResourceChangedListener;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Studio插件的激活类
 */
public class StudioPlugin2 extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.callavel.studio";

	/** UI模块目录名称，由StudioConfig.init设置 */
	public static String UI = "";
	/** BIZ模块目录名称，由StudioConfig.init设置 */
	public static String BIZ = "";

	private static StudioPlugin2 plugin;

	private IResourceChangeListener resourceChangeListener;

	/** 是否由定位(跳转)打开编辑器，此时编辑器不切换到设计页 */
	private boolean xuiLocator = false;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault returns null until this runs and again after stop.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		removeResourceChangeListener();
		plugin = null;
		super.stop(context);
	}

	public static StudioPlugin2 getDefault() {
		return plugin;
	}

	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	/**
	 * 当前工作台窗口的Shell，没有窗口时取Display的活动Shell
	 */
	public static Shell getShell() {
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			// When no window is active, e.g. while a dialog has focus, the first open window is
			// used instead.
			if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
				window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			if (window != null)
				return window.getShell();
		}
		// Outside a running workbench, or with no windows, the active Shell of the current or
		// default Display is returned, which may be null.
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		return display.getActiveShell();
	}

	public boolean isXuiLocator() {
		return xuiLocator;
	}

	/**
	 * 注册资源变化监听(模型文件修改后刷新缓存)
	 */
	public void addResourceChangeListener() {
		// The null check keeps repeated calls to one registered listener, which receives
		// POST_CHANGE events only.
		if (resourceChangeListener == null) {
			resourceChangeListener = new ResourceChangedListener();
			getWorkspace().addResourceChangeListener(resourceChangeListener, IResourceChangeEvent.POST_CHANGE);
		}
	}

	public void removeResourceChangeListener() {
		if (resourceChangeListener != null) {
			getWorkspace().removeResourceChangeListener(resourceChangeListener);
			// Clearing the field lets a later addResourceChangeListener register again.
			resourceChangeListener = null;
		}
	}
}
