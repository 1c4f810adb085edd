package com.callavel.studio.util;

/**
 * 常量
 */
public interface Constant {

	/**
	 * 模型文件的扩展名
	 */
	public static final String plm = ".m";
}
