/*
 * Resolves icon names to SWT images and JFace image descriptors through one shared lookup. An
 * absolute path to an existing file is loaded from disk, a path containing a slash is resolved
 * inside the plugin, and a bare file name is tried under each icon folder in turn. Images and
 * descriptors are cached in two separate static maps keyed by the name exactly as given. A failed
 * lookup yields a 16x16 blank image instead of null, so callers never need a null check.
 */
package com.callavel.studio.ui.editors.util;

import com.callavel.studio.StudioPlugin2;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * 图标管理：从插件com.callavel.studio中加载图标并缓存。
 * 只给文件名时先在icons/xui_icons下找，再在icons下找；
 * 磁盘上存在的绝对路径(如组件目录下的img)直接从文件加载；
 * 找不到的图标用一个16x16的透明空白图代替，不返回null。
 */
public class ImageManager {

	private static final String XUI_ICONS = "icons/xui_icons/";
	private static final String ICONS = "icons/";

	/**
	 * Holds images that own native resources. A disposed entry is replaced, never removed, and
	 * neither map has any locking.
	 */
	private static Map<String, Image> imageCache = new HashMap<String, Image>();
	private static Map<String, ImageDescriptor> descriptorCache = new HashMap<String, ImageDescriptor>();

	/**
	 * 取图标，同一名称只创建一次
	 * 
	 * @param fileName 文件名(如add.gif)、插件内路径(如/icons/process_icons/start.png)或磁盘上的绝对路径
	 */
	public static Image getIconByFileName(String fileName) {
		Image image = imageCache.get(fileName);
		// A disposed cached image is rebuilt and replaces the old entry instead of being handed
		// back.
		if (image == null || image.isDisposed()) {
			// Bare names try icons/xui_icons/ before icons/, the reverse of getImageDescriptor, so
			// the same name can resolve to different files in the two methods.
			ImageDescriptor descriptor = findDescriptor(fileName, new String[] { XUI_ICONS, ICONS });
			if (descriptor != null) {
				image = descriptor.createImage(false);
			}
			if (image == null) {
				// Uses the current display, or the default one off the UI thread, so the cache
				// never stores null.
				image = new Image(getDisplay(), createBlankImageData());
			}
			imageCache.put(fileName, image);
		}
		return image;
	}

	/**
	 * 取图标描述
	 * 
	 * @param path 插件内路径(如icons/new_M.gif)或文件名(在icons、icons/xui_icons下找)
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		ImageDescriptor descriptor = descriptorCache.get(path);
		if (descriptor == null) {
			descriptor = findDescriptor(path, new String[] { ICONS, XUI_ICONS });
			if (descriptor == null) {
				// The blank descriptor is cached as well, so a missing icon is not searched for
				// again.
				descriptor = ImageDescriptor.createFromImageData(createBlankImageData());
			}
			descriptorCache.put(path, descriptor);
		}
		return descriptor;
	}

	/**
	 * 按磁盘文件、插件内路径的顺序查找，只有文件名时依次加上folders中的目录
	 */
	private static ImageDescriptor findDescriptor(String name, String[] folders) {
		if (name == null || name.equals("")) {
			return null;
		}
		File file = new File(name);
		// An existing absolute file takes priority over the plugin; a relative or missing path
		// falls through to plugin resolution.
		if (file.isAbsolute() && file.isFile()) {
			try {
				return ImageDescriptor.createFromURL(file.toURI().toURL());
			} catch (MalformedURLException e) {
				return null;
			}
		}
		String path = name.replace('\\', '/');
		// Strips any run of leading "./" and "/" after backslashes become slashes, e.g.
		// "\icons\a.gif" and "./icons/a.gif" both become "icons/a.gif".
		while (path.startsWith("./") || path.startsWith("/")) {
			path = path.substring(path.startsWith("./") ? 2 : 1);
		}
		// A remaining slash marks a plugin-relative path, which is used as is without the folder
		// search.
		if (path.indexOf('/') != -1) {
			return fromPlugin(path);
		}
		for (String folder : folders) {
			ImageDescriptor descriptor = fromPlugin(folder + path);
			if (descriptor != null) {
				return descriptor;
			}
		}
		return null;
	}

	private static ImageDescriptor fromPlugin(String path) {
		try {
			return AbstractUIPlugin.imageDescriptorFromPlugin(StudioPlugin2.PLUGIN_ID, path);
		} catch (RuntimeException e) {
			// 不在OSGi平台中运行时(没有插件)按找不到处理
			return null;
		}
	}

	/**
	 * 16x16透明空白图
	 */
	private static ImageData createBlankImageData() {
		PaletteData palette = new PaletteData(new RGB[] { new RGB(255, 255, 255), new RGB(0, 0, 0) });
		ImageData data = new ImageData(16, 16, 1, palette);
		// Palette index 0 (white) is transparent, and a new ImageData holds only zero pixels, so
		// the whole image is see-through.
		data.transparentPixel = 0;
		return data;
	}

	private static Display getDisplay() {
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}
}
