/*
 * Holds the string IDs of the studio's commands and actions. The first five end in ".command" and
 * name the compile and check commands for business and XUI models, while the rest are fully
 * qualified action class names used as IDs for module jump, hierarchy and refresh actions.
 */
package com.callavel.studio.ui.commands;

public class CommandIds {
	//定义自动编译构建的命令的命令ID（后缀为command）
	public static final String BIZ_MODEL_COMPILE_ID = "x5.biz.model.compile.command";
	public static final String BIZ_MODEL_CHECK_ID = "x5.biz.model.check.command";
	public static final String XUI_MODEL_COMPILE_ID = "x5.xui.compile.command";
	public static final String XUI_WINDOW_COMPILE_ID = "x5.xui.window.compile.command";
	public static final String XUI_MODEL_CHECK_ID = "x5.xui.check.command";
	public static final String UI_BIZ_MODULE_JUMP="com.callavel.studio.action.UiBizModuleJumpAction";
	public static final String MOBILEUI_BIZ_MODULE_JUMP="com.callavel.studio.action.MobileUIModelJumpAction";
	public static final String SRC_MODULE_JUMP="com.callavel.studio.action.SrcModuleJumpAction";
	public static final String MODULE_HIERARCHY = "com.callavel.studio.action.ModuleReferHierarchyAction";
	public static final String REFRESH_KEY="com.callavel.studio.action.RefreshAction";
}
