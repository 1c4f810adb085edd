/*
 * Helpers for array lookup and for refreshing the workspace resource behind a file-system path.
 */
package com.callavel.studio.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * 公共函数
 */
public class CommonFun {

	/**
	 * 数组中是否含有指定的值
	 * @param values 数组
	 * @param value 要查找的值
	 * @param ignoreCase 是否忽略大小写
	 */
	public static boolean contains(String[] values, String value, boolean ignoreCase) {
		// A null array gives false; a null value with a non-null array throws on the first
		// comparison.
		if (values == null) {
			return false;
		}
		for (String v : values) {
			if (ignoreCase ? value.equalsIgnoreCase(v) : value.equals(v)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 刷新工作空间中指定路径(文件或目录)的资源
	 * @param fullPath 文件系统中的完整路径
	 * @param projectName 路径所在的工程名，如"/BIZ"
	 */
	public static void refresh(String fullPath, String projectName) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		String path = fullPath.replace('\\', '/');
		IResource resource = null;
		// A path that does not exist is not a directory, so it is looked up as a file.
		if (new java.io.File(path).isDirectory()) {
			resource = root.getContainerForLocation(new Path(path));
		} else {
			resource = root.getFileForLocation(new Path(path));
		}
		if (resource == null) {
			// 不在工作空间的位置中时，刷新所在工程
			String name = projectName.startsWith("/") ? projectName.substring(1) : projectName;
			if (name.length() == 0) {
				// An empty project name refreshes the whole workspace root.
				resource = root;
			} else {
				IProject project = root.getProject(name);
				String prefix = name + "/";
				int index = path.indexOf(prefix);
				if (index != -1) {
					resource = project.findMember(path.substring(index + prefix.length()));
				}
				// If the member is not found or the prefix is absent, the whole project is
				// refreshed.
				if (resource == null) {
					resource = project;
				}
			}
		}
		try {
			// DEPTH_INFINITE also refreshes everything below a container.
			resource.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
