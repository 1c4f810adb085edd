/*
 * Variant for UI models that finds the module directory one path segment deeper.
 */
package com.callavel.filesystem;

/**
 * UI模型的扩展空间文件系统：base为模型目录，路径形如"/UI2/模块/..."，模块目录是路径中的第二段
 */
public class UIExtFileSystemProvider extends ExtFileSystemProvider {

	public UIExtFileSystemProvider(String base) {
		super(base);
	}

	@Override
	protected int getModuleIndex() {
		return 1;
	}
}
