/*
 * Plugin activator that holds a static reference to itself between start and stop, so getDefault
 * returns it while the bundle runs, and resolves image paths against this plugin's id.
 */
package com.callavel.studio.createphysicaltable;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "createPhysicalTablePlugin";
	
	/**
	 * 在加载插件时被调用
	 * 
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start returns, so a failed start leaves getDefault returning null.
		instance = this;	
     }
	
	/**
	 * 在卸载插件时被调用
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault gives null once shutdown begins.
		instance = null;
		super.stop(context);
	}

	/**
	 * 供插件内部使用的获得Plugin类的实例方法
	 * 
	 * @return Activator
	 */
	public static Activator getDefault() {
		return instance;
	}

	/**
	 * 获得指定路径的图片的Descriptor
	 * 
	 * @param path
	 *            图片地址
	 * @return ImageDescriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// Paths are looked up in the bundle whose id equals PLUGIN_ID.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

    private static Activator instance;
	
}
