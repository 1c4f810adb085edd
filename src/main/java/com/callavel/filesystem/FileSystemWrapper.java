/*
 * Holds one process-wide ExtFileSystemProvider in a static field; init must run before
 * getRealPath, and a later init replaces the provider for all callers. The two-argument form
 * rebases the provider it is given.
 */
package com.callavel.filesystem;

/**
 * 模型文件系统入口：记录当前的模型根目录及其扩展空间文件系统
 */
public class FileSystemWrapper {
	private static ExtFileSystemProvider provider;

	/**
	 * 以basePath为根目录初始化
	 */
	public static void init(String basePath) {
		init(basePath, new ExtFileSystemProvider(basePath));
	}

	/**
	 * 以basePath为根目录、使用指定的扩展空间文件系统初始化
	 */
	public static void init(String basePath, ExtFileSystemProvider provider) {
		provider.setBase(basePath);
		FileSystemWrapper.provider = provider;
	}

	/**
	 * 相对于根目录的模型路径对应的实际文件路径(扩展空间中的文件优先)
	 */
	public static String getRealPath(String path) {
		return provider.getRealPath(path, true);
	}
}
