/*
 * String names of layout components: plain mobile names and quick-development names ending in "Q".
 * The first six values match the control types that MobileLayoutGenerator.createXformsControl
 * dispatches on.
 */
package com.callavel.ui.layoutgenerator.dialog;

/**
 * 组态组件名字
 * 
 */
public interface IComponentName {

	public static final String MOBILEUI_INPUT_NAME = "input";
	public static final String MOBILEUI_OUTPUT_NAME = "output";
	public static final String MOBILEUI_SELECT_NAME = "select";
	public static final String MOBILEUI_RADIO_NAME = "radio";
	public static final String MOBILEUI_CHECKBOX_NAME = "checkbox";	
	public static final String MOBILEUI_TEXTAREA_NAME = "textarea";
	public static final String MOBILEUI_GRID_NAME = "dgrid";
	public static final String MOBILEUI_DGRID_NAME = "dtreeGrid";
	public static final String MOBILEUI_DTREEGRID_NAME = "dtreeGrid";
	public static final String MOBILEUI_GRIDCOLUMN_NAME = "gridColumnM";

	/** 移动端快速开发执行 */
	public static final String UI_MOBILEUI_GRID_NAME = "dgridQ";
	public static final String UI_MOBILEUI_DGRID_NAME = "dtreeGridQ";
	public static final String UI_MOBILEUI_DTREEGRID_NAME = "dtreeGridQ";
	public static final String UI_MOBILEUI_GRIDCOLUMN_NAME = "gridColumnQ";
}
