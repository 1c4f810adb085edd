/*
 * Help context ids for each page of two wizards, the XUI template wizard and the D2O wizard. Each
 * id is the shared PREFIX followed by a page-specific suffix.
 */
package com.callavel.studio.help;

public interface IContextID {

	// 前缀定义
	public static final String PREFIX = "com.callavel.studio.";

	// XUI工程向导
	// 第一页
	public static final String XUI_TEMPLATE_WIZARD_0 = PREFIX + "xuiTemplate0";

	// 第二页
	public static final String XUI_TEMPLATE_WIZARD_1 = PREFIX + "xuiTemplate1";

	// 第三页
	public static final String XUI_TEMPLATE_WIZARD_2 = PREFIX + "xuiTemplate2";

	// D2O向导
	// 第一页
	public static final String D2O_WIZARD_0 = PREFIX + "d2o0";

	// 第二页
	public static final String D2O_WIZARD_1 = PREFIX + "d2o1";

	// 第三页
	public static final String D2O_WIZARD_2 = PREFIX + "d2o2";

}
