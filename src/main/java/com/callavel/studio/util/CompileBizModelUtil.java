package com.callavel.studio.util;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * 逻辑(BIZ)模型编译工具
 */
public class CompileBizModelUtil {

	/**
	 * 是否为模型目录：排除隐藏目录及lib、src、dsrc、classes、dclasses、bin等非模型目录
	 */
	public static boolean isModelFile(File file) {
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
			File node = list.removeLast();
			if (node.isDirectory()) {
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
}
