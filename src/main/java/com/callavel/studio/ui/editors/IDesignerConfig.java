package com.callavel.studio.ui.editors;

/**
 * 基本元素配置接口
 */
public interface IDesignerConfig {
	/**
	 * 类的基础路径
	 */
	public String getClassBasePath(String route);
}
