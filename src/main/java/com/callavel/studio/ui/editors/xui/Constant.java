/*
 * String keys shared by the xui editor: element and attribute names for screens, windows, data,
 * views and actions, Chinese labels for the add and delete menu items, a data type name,
 * context-menu action codes and the two supported selection action names.
 */
package com.callavel.studio.ui.editors.xui;

public class Constant {
	public static String SCREEN = "screen";
	public static String WINDOW = "window";
	public static String SUBWINDOW = "subwindow";
	public static String DATAS = "datas";
	public static String DATA = "data";
	public final static String CONCEPT = "concept";
	public final static String RELATION = "relation";
	public final static String CONTROL = "control";
	
	public static String VIEWS = "views";
	public static String VIEW = "view";

	public static String ACTIONS = "actions";
	public static String ACTION = "action";
	
	public static String DELETE = "delete";
	public static String REMOVE = "remove";
	
	/**
	 * Labels shown to the user in the editor menus; the other constants are names matched against
	 * XML or command strings.
	 */
	public static String TEXT_ADDWINDOW = "添加window";
	public static String TEXT_REMOVE = "删除";
	public static String TEXT_ADDDATA = "添加data";
	public static String TEXT_ADDACTION = "添加action";
	public static String TEXT_ADDVIEW = "添加view";
	
	public static String DATATYPE_STRING     = "String";

	/**右键菜单事件号*/
	public static String MENU_ACTION_NEW = "new";
	/**
	 * Same value as DELETE, so code comparing against either constant matches the same string.
	 */
	public static String MENU_ACTION_DELETE = "delete";
	public static String MENU_ACTION_GOTO = "goto";
	
	/**支持的几个Action*/
	public static String ACTION_CONCEPT_SELECT = "select-concept";
	/**
	 * One of the two action names listed as supported.
	 */
	public static String ACTION_RELATIONREF_SELECT = "select-relationref";
	
}
