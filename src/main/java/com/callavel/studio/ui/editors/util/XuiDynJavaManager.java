/*
 * Locates, loads and reflectively runs model classes that are compiled at runtime under a UI
 * directory tree, with sources under "dsrc" and compiled classes under "dclasses" of a root path.
 * getJavaFilePathList picks the sources whose class file is missing or older, and
 * getLibFilePathList finds "lib" directories. getModelClass initializes ModelLoader once with the
 * jar list from getDependLib, unloads models reported through addModifiedModelPath for the same
 * root, then loads the class with designerCommon as a dependency. newInstance and executeMethod
 * build on getModelClass, and all state is static, shared by every caller.
 */
package com.callavel.studio.ui.editors.util;

import com.callavel.classloader.ModelLoader;
import com.callavel.filesystem.FileSystemWrapper;
import com.callavel.filesystem.UIExtFileSystemProvider;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.views.ConsoleView;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 动态编译并管理java文件
 */
public class XuiDynJavaManager {
	/**
	 * Model path used when the caller passes null, and added as a dependency of every other model
	 * loaded by getModelClass.
	 */
	private final static String designerCommonPath = "/" + StudioConfig.getUIDirName() + "/system/components/designerCommon";
	/**
	 * Maps a root path to the model paths that must be unloaded; addModifiedModelPath fills it and
	 * unloadModifiedModels drains it on the next getModelClass call whose root, as returned by
	 * StudioConfig.getRootPath, equals the key.
	 */
	private static Map<String, Set<String>> modifiedModelPaths = new HashMap<String, Set<String>>(); 
	/**
	 * Guards ModelLoader.init so it runs only on the first getModelClass call.
	 */
	private static boolean modelLoaderInitialized = false;
	
	static{
		// Runs once when the class is first loaded, rooting FileSystemWrapper at the parent of the
		// UI directory before any method here is used.
		String uiPath = new File(StudioConfig.getUIPath()).getParent();
		FileSystemWrapper.init(uiPath, new UIExtFileSystemProvider(uiPath));
	}
	
	/**
	 * 判断java是否存在
	 * @param rootPath
	 * @param className
	 * @return
	 */
	public static boolean exist(String rootPath, String className) {
		// Null or empty arguments return false instead of building a path.
		if(className == null || className.equals("") ||  null == rootPath || rootPath.equals("")) return false;
		
		// Checks both trees: for rootPath "/p" and className "a.b.C" it tests "/p/dsrc/a/b/C.java"
		// and "/p/dclasses/a/b/C.class".
		if(getFile(rootPath + "/dsrc", className, "java").exists() || getFile(rootPath + "/dclasses", className, "class").exists()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * 外部通知信息，表示某一个模型发生了变化需要重新加载
	 * @param rootPath
	 * @param modelPath
	 */
	public static void addModifiedModelPath(String rootPath, String modelPath) {
		// Normalized so the key matches the root path unloadModifiedModels looks up later.
		rootPath = CommonUtil.rebuildFilePath(rootPath);
		
		Set<String> set = modifiedModelPaths.get(rootPath);
		
		if(set == null) {
			set = new HashSet<String>();
			modifiedModelPaths.put(rootPath, set);
		}
		
		// The Set absorbs duplicate notifications, so each model path is unloaded once.
		set.add(modelPath);
	}
	

	/**
	 * 获得某个目录下的所有lib目录
	 * @param srcPath
	 * @return
	 */
	public static List<String> getLibFilePathList(String srcPath) {
		List<String> libs = new ArrayList<String>();
		
		LinkedList<File> list = new LinkedList<File>();
		
		list.add(new File(srcPath));
		File node = null;
		
		// Depth-first walk using the list as a stack; a directory named "lib" is recorded and not
		// entered, so a "lib" nested inside another is not reported, ".svn" is skipped and plain
		// files are ignored.
		while(!list.isEmpty()) {
			node = list.removeLast();
			if(node.isDirectory() && node.getName().equals("lib")) {
				try {
					libs.add(node.getCanonicalPath());
				} catch (IOException e) {
					// A failing canonical path only drops that directory from the result.
					e.printStackTrace();
				}
			}
			else if(node.isDirectory() && node.getName().equals(".svn")){
				// ignore
			}
			else if(node.isDirectory()) {
				for(File file : node.listFiles()) {
					list.add(file);
				}
			}
		}
		
		return libs;
	}
	
	/**
	 * 获取指定路径下需要重新编译的java文件
	 * @param srcRoot
	 * @param classRoot
	 */
	public static List<String> getJavaFilePathList(String srcRoot, String classRoot) {
		List<String> result = new ArrayList<String>();
		
		LinkedList<File> list = new LinkedList<File>();
		
		list.add(new File(srcRoot));
		File node = null;
		
		// Same depth-first walk as getLibFilePathList, but it reports ".java" files instead of
		// "lib" directories.
		while(!list.isEmpty()) {
			node = list.removeLast();
			if(node.isFile() && node.getName().endsWith(".java")) {
				try {
					String srcFilePath = node.getCanonicalPath();

					// After converting backslashes, the srcRoot prefix, taken by replaceFirst as a
					// regular expression, is swapped for classRoot: with srcRoot "/p/dsrc" and
					// classRoot "/p/dclasses", "/p/dsrc/a/B.java" becomes "/p/dclasses/a/B.java".
					String classFilePath = srcFilePath.replace("\\", "/").replace("\\\\", "/").replaceFirst(srcRoot.replace("\\", "/"), classRoot);

					// Drops the four letters "java" but keeps the dot, giving
					// "/p/dclasses/a/B.class".
					classFilePath = classFilePath.substring(0, classFilePath.length() - 4) + "class";
					
					File classFile = new File(classFilePath);
					
					// A source is listed when its class file is missing or has an older timestamp
					// than the source.
					if(!classFile.exists() || classFile.lastModified() < node.lastModified()) {
						result.add(srcFilePath);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if(node.isDirectory() && node.getName().equals(".svn")){
				// ignore
			}
			else if(node.isDirectory()) {
				for(File file : node.listFiles()) {
					list.add(file);
				}
			}
		}
		
		return result;
	}

	/**
	 * 根据文件路径获取模型路径
	 * @param filePath
	 * @return
	 */
	public static String transFilePathToModelPath(String filePath) {
		File file = new File(filePath);
		String result = "";
		try {
			// The model path is the canonical path from the first "/" + StudioPlugin2.UI + "/"
			// segment onward; if that segment is absent or resolution throws, "" is returned.
			String canonicalPath = file.getCanonicalPath().replace("\\", "/");
			
			int startIndex = canonicalPath.indexOf("/" + StudioPlugin2.UI + "/");
			
			if(startIndex == -1 )
				return "";
			
			result = canonicalPath.substring(startIndex);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * 根据模型路径和类名获得class对象
	 * @param modelPath
	 * @param className
	 * @return
	 */
	public static Class<?> getModelClass(String modelPath, String className) {
		// A null model path loads from designerCommon.
		if (modelPath == null)
			modelPath = designerCommonPath;

		// Only the first call initializes ModelLoader, so the library list from getDependLib is
		// fixed at that moment.
		if (!modelLoaderInitialized) {
			ModelLoader.init(new ArrayList<String>(), XuiDynJavaManager.getDependLib());
			modelLoaderInitialized = true;
		}

		// A path not starting with "/" is taken as a file path and converted to a model path.
		if (!modelPath.startsWith("/")) {
			modelPath = XuiDynJavaManager.transFilePathToModelPath(modelPath);
		}

		try {
			List<String> deps = new ArrayList<String>();
			// designerCommon itself gets no dependency, so it never depends on itself.
			if (!modelPath.equals(designerCommonPath))
				// 所有模型统一依赖designerCommon
				deps.add(designerCommonPath);
			// Pending modified models under the same root are unloaded before this load.
			unloadModifiedModels(StudioConfig.getRootPath(modelPath));
			Class<?> clz = ModelLoader.load(modelPath, new ArrayList<String>(), deps).getModelClass(className);
			return clz;
		} catch (ClassNotFoundException e) {
			// A missing class is reported on the console and rethrown unchecked, so it propagates
			// to newInstance and executeMethod callers.
			e.printStackTrace();
			ConsoleView.println("类" + className + "不存在，请确认是否已经编译！");
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static void unloadModifiedModels(String rootPath) {
		Set<String> set = modifiedModelPaths.get(rootPath);
		
		if(set == null) return;
		
		for(String path : set) {
			ModelLoader.unLoad(path);
		}
		
		// Clearing and removing the entry means each notification causes one round of unloading.
		set.clear();
		modifiedModelPaths.remove(rootPath);
	}
	
	/**
	 * 根据类和方法名获得类的类方法
	 * @param clz
	 * @param methodName
	 * @return
	 */
	public static Method findMethod(Class<?> clz, String methodName) {
		// Returns the first public method, inherited ones included, with the given name and
		// exactly one parameter; other overloads are skipped and null means none matched.
		for(Method m : clz.getMethods()) {
			if(m.getName().equals(methodName)) {
				Class<?>[] para = m.getParameterTypes();
				
				if(para.length == 1) {
					try {
						return clz.getMethod(methodName, para);
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return null;
	}


	/**
	 * 创建指定类的实例对象
	 * @param modelPath
	 * @param className
	 * @return
	 */
	public static Object newInstance(String modelPath, String className, Class<?>[] types, Object[] objs) {
		// Exceptions from getModelClass escape, since the call is outside the try; construction
		// failures are logged and give null.
		Class<?> clz = getModelClass(modelPath, className);
		
		try {
			if(clz == null) return null;
			
			Object obj = null;
			// With types set, the constructor must match those exact parameter types and receives
			// objs; otherwise the no-argument constructor is used.
			if(types != null)
				obj = clz.getConstructor(types).newInstance(objs);
			else
				obj = clz.newInstance();
			
			return obj;
		} catch (Exception e) {
			LogUtil.error("根据类名创建类对象出错。", e);
		}
		
		return null;
	}
	
	/**
	 * 创建指定类的实例对象
	 * @param modelPath
	 * @param className
	 * @return
	 */
	public static Object newInstance(String modelPath, String className) {
		// Uses only the no-argument constructor; construction failures are logged and null is
		// returned.
		Class<?> clz = getModelClass(modelPath, className);
		
		try {
			if(clz == null) return null;
			
			Object obj = null;
			obj = clz.newInstance();
			
			return obj;
		} catch (Exception e) {
			LogUtil.error("根据类名创建类对象出错。", e);
		}
		
		return null;
	}

	/**
	 * 根据模型、类名及方法名执行方法
	 * @param modelPath
	 * @param className
	 * @param methodName
	 * @param objs
	 * @return
	 */
	public static Object executeMethod(String modelPath, String className, String methodName, Object[] objs) {
		// Creates a fresh instance on every call, so no state carries over between invocations.
		Object obj = newInstance(modelPath, className);

		return executeMethod(obj, methodName, objs);
	}

	/**
	 * 根据类实例和方法名执行方法
	 * @param obj
	 * @param methodName
	 * @param objs
	 * @return
	 */
	public static Object executeMethod(Object obj, String methodName, Object[] objs) {
		try {
			// Parameter types come from the arguments' runtime classes, so the match is exact: an
			// Integer argument does not find a method declared with int or Number; null objs looks
			// up a method with no parameters.
			Method m = obj.getClass().getMethod(methodName, toClassArray(objs));
			
			return m.invoke(obj, objs);
		} catch (SecurityException e) {
			LogUtil.error("执行方出错：[" + obj + " " + methodName + "]", e);
		} catch (NoSuchMethodException e) {
			LogUtil.error("执行方出错：[" + obj + " " + methodName + "]", e);
		} catch (IllegalArgumentException e) {
			LogUtil.error("执行方出错：[" + obj + " " + methodName + "]", e);
		} catch (IllegalAccessException e) {
			LogUtil.error("执行方出错：[" + obj + " " + methodName + "]", e);
		} catch (InvocationTargetException e) {
			LogUtil.error("执行方出错：[" + obj + " " + methodName + "]", e);
		}
		
		// Every failure is logged and returns null, the same as a method that returns null.
		return null;
	}
	
	/**
	 * 将object数组转换成类数组
	 * @param objs
	 * @return
	 */
	private static Class<?>[] toClassArray(Object[] objs) {
		if(objs != null) {
			Class<?>[] result = new Class<?>[objs.length];
			
			for(int i = 0; i < objs.length; i++) {
				result[i] = objs[i].getClass();
			}
			
			return result;
		}
		
		return null;
	}

	/**
	 * 根据文件的根目录、类名和后缀得到文件的完整路径
	 * @param rootPath
	 * @param className
	 * @param suffix
	 * @return
	 */
	public static File getFile(String rootPath, String className, String suffix) {
		// Dots become directory separators, so "a.b.C" with suffix "java" is "a/b/C.java" under
		// rootPath.
		String classPath = className.replace('.', '/') + "." + suffix;
		
		File classFile = new File(rootPath, classPath);
		
		return classFile;
	}
	
	/**
	 * 得到需要依赖的外部库列表字符串
	 * @return
	 */
	public static String getDependLib() {
		StudioConfig.getStudioPath();
		
		
		StringBuffer sb = new StringBuffer();
		
		// Each jar in the plugin lib directory is appended with a leading ";", so the result
		// starts with ";", for example
		// ";/x/a.jar;<ui>/system/components/designerCommon/classes;<ui>/system/templates/common/classes".
		for(File file : new File(StudioConfig.getStudioPluginLibPath()).listFiles()) {
			if(file.getName().endsWith(".jar")) {
				sb.append(";" + file.getAbsolutePath());
			}
		}
		
		sb.append(";" + StudioConfig.getUIPath() + "/system/components/designerCommon/classes");
		// 增加模板路径
		sb.append(";" + StudioConfig.getUIPath() + "/system/templates/common/classes");
		
		return sb.toString();
	}
	
}
