/*
 * Builds and caches one URLClassLoader per model path, so each model's classes and jars load
 * separately, with a fallback to the loaders of the models it depends on. init sets a shared
 * parent loader from libraries plus a semicolon-separated class path and empties the cache, so
 * loaders created afterwards get that parent. load builds dependency loaders before its own, and
 * unLoad closes a loader and then unloads every cached loader that lists it as a dependency. The
 * static methods synchronize on the class to guard the shared cache.
 */
package com.callavel.classloader;

import com.callavel.filesystem.FileSystemWrapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模型的类加载器：每个模型目录一个，加载模型下classes、dclasses中的类及lib中的jar，
 * 找不到时再到依赖的模型中找；所有模型共用一个由init建立的公共类加载器作为父加载器
 */
public class ModelLoader extends URLClassLoader {
	/**
	 * Null until init runs; load then uses ModelLoader's own class loader as the parent.
	 */
	private static ClassLoader commonLoader;
	private static Map<String, ModelLoader> loaders = new HashMap<String, ModelLoader>();

	private List<ModelLoader> dependLoaders;

	private ModelLoader(URL[] urls, ClassLoader parent, List<ModelLoader> dependLoaders) {
		super(urls, parent);
		this.dependLoaders = dependLoaders;
	}

	/**
	 * 初始化公共类加载器
	 * @param libs jar文件或类目录
	 * @param classPath 分号分隔的类路径
	 */
	public static synchronized void init(List<String> libs, String classPath) {
		List<URL> urls = new ArrayList<URL>();
		for (String lib : libs) {
			addURL(urls, new File(lib));
		}
		// Blank entries are skipped, so "a.jar;;b" contributes at most two URLs.
		for (String path : classPath.split(";")) {
			if (path.trim().length() > 0) {
				addURL(urls, new File(path.trim()));
			}
		}
		commonLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), ModelLoader.class.getClassLoader());
		loaders.clear();
	}

	/**
	 * 取得模型的类加载器，还没有时创建
	 * @param modelPath 模型路径(相对于模型根目录)，如"/UI2/system/components/designerCommon"
	 * @param libs 模型额外使用的jar文件或类目录
	 * @param depends 依赖的模型路径
	 */
	public static synchronized ModelLoader load(String modelPath, List<String> libs, List<String> depends)
			throws IOException {
		ModelLoader loader = loaders.get(modelPath);
		if (loader != null) {
			return loader;
		}
		List<ModelLoader> dependLoaders = new ArrayList<ModelLoader>();
		for (String depend : depends) {
			// Dependencies are loaded with no extra libs and no further depends, so their own
			// dependencies are not chained; a loader already cached under that path is reused as
			// it is.
			dependLoaders.add(load(depend, new ArrayList<String>(), new ArrayList<String>()));
		}

		File modelDir = new File(FileSystemWrapper.getRealPath(modelPath));
		List<URL> urls = new ArrayList<URL>();
		// URL order sets lookup priority: dclasses before classes, then the jars in lib, then the
		// extra libs.
		addURL(urls, new File(modelDir, "dclasses"));
		addURL(urls, new File(modelDir, "classes"));
		File[] jars = new File(modelDir, "lib").listFiles();
		if (jars != null) {
			for (File jar : jars) {
				if (jar.getName().endsWith(".jar")) {
					addURL(urls, jar);
				}
			}
		}
		for (String lib : libs) {
			addURL(urls, new File(lib));
		}
		ClassLoader parent = commonLoader != null ? commonLoader : ModelLoader.class.getClassLoader();
		loader = new ModelLoader(urls.toArray(new URL[urls.size()]), parent, dependLoaders);
		loaders.put(modelPath, loader);
		return loader;
	}

	/**
	 * 卸载模型的类加载器，下次使用时重新加载(模型中的类已改变)
	 */
	public static synchronized void unLoad(String modelPath) {
		ModelLoader loader = loaders.remove(modelPath);
		if (loader != null) {
			try {
				loader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 依赖它的模型也要重新加载
			for (String path : new ArrayList<String>(loaders.keySet())) {
				// Keys are iterated from a copy because the recursive unLoad removes entries; the
				// null check skips any entry an earlier cascade already removed.
				ModelLoader other = loaders.get(path);
				if (other != null && other.dependLoaders.contains(loader)) {
					unLoad(path);
				}
			}
		}
	}

	/**
	 * 加载模型中的类
	 */
	public Class<?> getModelClass(String className) throws ClassNotFoundException {
		return loadClass(className);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		try {
			// Runs only after parent delegation in loadClass has failed, so the search order is
			// parent, own URLs, then each dependency in list order; if none has the class, the
			// original exception is rethrown.
			return super.findClass(name);
		} catch (ClassNotFoundException e) {
			for (ModelLoader depend : dependLoaders) {
				try {
					return depend.loadClass(name);
				} catch (ClassNotFoundException ignored) {
					// 继续在下一个依赖模型中找
				}
			}
			throw e;
		}
	}

	private static void addURL(List<URL> urls, File file) {
		// Missing files or directories are left out without any message.
		if (!file.exists()) {
			return;
		}
		try {
			urls.add(file.toURI().toURL());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
