/*
 * Compiles BIZ models. collectModelEntries walks a model's include and use lists depth first,
 * collects every src folder after its dependencies, and gives each one the classpath built so far.
 * compiler compiles each src folder not yet in compilers into its sibling classes folder and
 * copies non-Java files there; unCompiler only records the src paths.
 */
package com.callavel.studio.util;

import com.callavel.design.model.ModelCfg;
import com.callavel.design.model.ModelParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 逻辑(BIZ)模型编译工具
 */
public class CompileBizModelUtil {

	/**
	 * 是否为模型目录：排除隐藏目录及lib、src、dsrc、classes、dclasses、bin等非模型目录
	 */
	public static boolean isModelFile(File file) {
		// Plain files are never model folders.
		if (!file.isDirectory()) {
			return false;
		}
		String name = file.getName();
		return !name.startsWith(".") && !name.equals("lib") && !name.equals("src") && !name.equals("dsrc")
				&& !name.equals("classes") && !name.equals("dclasses") && !name.equals("bin");
	}

	/**
	 * 获得目录下所有jar的类路径，每个jar之前都带有类路径分隔符；没有jar时返回空串
	 */
	public static String getLib(String libPath) {
		StringBuffer sb = new StringBuffer();
		// A missing folder makes listFiles return null, which gives an empty string. Each jar adds
		// the separator and then its path, so the result can be appended directly to another
		// classpath.
		File[] files = new File(libPath).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().toLowerCase().endsWith(".jar")) {
					sb.append(OS.classPathSeparator).append(f.getAbsolutePath().replace("\\", "/"));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 收集源码目录下的文件：java源文件放入javaFileList，其余文件(资源)放入otherFileList
	 */
	public static void getJavaFilePathList(File srcDir, List<String> javaFileList, List<String> otherFileList) {
		LinkedList<File> list = new LinkedList<File>();
		list.add(srcDir);
		while (!list.isEmpty()) {
			// Works as a LIFO stack, so the order is depth first, not sorted.
			File node = list.removeLast();
			if (node.isDirectory()) {
				// A .svn folder is skipped together with everything in it.
				if (node.getName().equals(".svn")) {
					continue;
				}
				File[] files = node.listFiles();
				if (files != null) {
					for (File f : files) {
						list.add(f);
					}
				}
			} else if (node.isFile()) {
				String path = node.getAbsolutePath().replace("\\", "/");
				if (node.getName().endsWith(".java")) {
					javaFileList.add(path);
				} else {
					otherFileList.add(path);
				}
			}
		}
	}

	/**
	 * 编译BIZ模型：第一遍(config为true)只解析模型配置；第二遍编译模型及其包含、引用模型的src到同级classes目录。
	 * compilers记录已编译的源码目录(模型相对路径 -> 源码绝对路径)，同一目录只编译一次
	 */
	public static void compiler(String modelPath, Map<String, ModelCfg> allDocs, Map<String, String> compilers, String bizPath,
			boolean config) {
		// Parsing runs on both passes; with config true the method returns right after it.
		ModelCfg modelCfg = ModelParser.parseModelCfg(modelPath, bizPath, allDocs, true, true, true, false);
		if (config) {
			return;
		}
		List<String[]> entries = new ArrayList<String[]>();
		collectModelEntries(modelCfg, bizPath, entries, new StringBuffer(), new HashSet<String>());
		for (String[] entry : entries) {
			// Keys already present were compiled earlier, for example a module shared by several
			// models, and are skipped.
			if (compilers.containsKey(entry[0])) {
				continue;
			}
			String srcPath = bizPath + entry[0];
			// Each entry ends with "/src", so removing 3 characters swaps src for classes: /w/BIZ
			// + /demo/src gives /w/BIZ/demo/classes.
			String classesPath = srcPath.substring(0, srcPath.length() - 3) + "classes";
			List<String> javaFiles = new ArrayList<String>();
			List<String> otherFiles = new ArrayList<String>();
			getJavaFilePathList(new File(srcPath), javaFiles, otherFiles);
			// The output folder must exist before javac writes to it.
			new File(classesPath).mkdirs();
			LogUtil.info("开始编译Java源文件目录: " + entry[0]);
			if (javaFiles.size() > 0) {
				List<String> args = new ArrayList<String>();
				args.add("-encoding");
				args.add("utf-8");
				args.add("-sourcepath");
				args.add(srcPath);
				args.add("-d");
				args.add(classesPath);
				args.add("-cp");
				// The model's own classes come first; entry[1] is either empty or starts with a
				// separator.
				args.add(classesPath + entry[1]);
				args.addAll(javaFiles);
				try {
					JavaCompiler.compilerThrowError(args.toArray(new String[args.size()]));
				} catch (Exception e) {
					LogUtil.error(e.getMessage(), e);
				}
			}
			for (String path : otherFiles) {
				// The path below src is mapped to the same place under classes, and the file is
				// copied into that folder: src/a/b.xml goes to classes/a.
				String dest = classesPath + path.substring(srcPath.length());
				FileHelper.copyfile(path, dest.substring(0, dest.lastIndexOf("/")));
			}
			compilers.put(entry[0], srcPath);
		}
	}

	/**
	 * 不编译，只收集模型及其包含、引用模型的src目录(模型相对路径 -> 源码绝对路径)，供建立Java工程的类路径
	 */
	public static void unCompiler(String modelPath, Map<String, ModelCfg> modelCfgs, Map<String, String> modelPaths, String bizPath) {
		List<String[]> entries = new ArrayList<String[]>();
		collectModelEntries(ModelParser.parseModelCfg(modelPath, bizPath, modelCfgs, true, true, true, false), bizPath, entries,
				new StringBuffer(), new HashSet<String>());
		for (String[] entry : entries) {
			// Records the same entries as compiler without compiling; existing keys are
			// overwritten.
			modelPaths.put(entry[0], bizPath + entry[0]);
		}
	}

	/**
	 * 先包含、引用的模型，后本模型：每个src目录一项{src相对路径, 之前各模型的classes及lib组成的类路径}
	 */
	private static void collectModelEntries(ModelCfg cfg, String bizPath, List<String[]> entries, StringBuffer classpath,
			Set<String> visited) {
		String modelPath = cfg.getModelName().startsWith("/") ? cfg.getModelName() : "/" + cfg.getModelName();
		// visited stops cycles and repeated dependencies; a model is handled only on its first
		// visit.
		if (!visited.add(modelPath)) {
			return;
		}
		for (ModelCfg include : cfg.getIncludeList()) {
			collectModelEntries(include, bizPath, entries, classpath, visited);
		}
		for (ModelCfg use : cfg.getUseList()) {
			collectModelEntries(use, bizPath, entries, classpath, visited);
		}
		// A model's jars join the classpath even when it has no src folder.
		classpath.append(getLib(bizPath + modelPath + "/lib"));
		if (new File(bizPath + modelPath + "/src").isDirectory()) {
			// The entry takes a snapshot before its own classes are added. If A includes B, B gets
			// B's jars, and A gets B's jars, B's classes and A's jars.
			entries.add(new String[] { modelPath + "/src", classpath.toString() });
			classpath.append(OS.classPathSeparator).append(bizPath + modelPath + "/classes");
		}
	}
}
