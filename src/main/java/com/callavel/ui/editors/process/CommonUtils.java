/*
 * Static helpers for the process designer. They change the case of a string's first letter, look
 * up entries in rule-data, auto-action and listener lists, give the index of an access permission
 * in the two-entry permission list, and decide which empty attributes are still written. Each
 * lookup scans its list in order and returns the first match.
 */
package com.callavel.ui.editors.process;

import com.callavel.design.model.element.AutoAction;
import com.callavel.design.model.element.Listener;
import com.callavel.ui.editors.process.dialog.RuleData;

import java.util.List;

import org.dom4j.Namespace;

/**
 * 流程设计器的公共方法
 */
public class CommonUtils {
	/**
	 * 模型文件(*.m)的命名空间，如.procedure.m中的procedure元素
	 */
	public final static Namespace NS_BIZ = new Namespace("", "http://www.callavel.com/model");

	private final static String[] ACCESS_PERMISSIONS = new String[] { "public", "protected" };

	/**
	 * 首字母小写
	 */
	public static String firstToLowerCase(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		// Only the first character changes, e.g. "Order" becomes "order"; null and empty strings
		// come back unchanged.
		return str.substring(0, 1).toLowerCase() + str.substring(1);
	}

	/**
	 * 首字母大写
	 */
	public static String firstToUpperCase(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	/**
	 * 按规则名查找规则数据
	 */
	public static RuleData findRuleData(List<? extends RuleData> ruleDataList, String name) {
		for (RuleData data : ruleDataList) {
			// Returns the first entry whose name equals the given one, or null when none matches
			// or the list is empty.
			if (data.getName().equals(name)) {
				return data;
			}
		}
		return null;
	}

	/**
	 * 动作访问权限在下拉列表("public"、"protected")中的序号，没有设置时为public
	 */
	public static int getPermissionIndex(String accessPermission) {
		for (int i = 0; i < ACCESS_PERMISSIONS.length; i++) {
			if (ACCESS_PERMISSIONS[i].equals(accessPermission)) {
				return i;
			}
		}
		// Null or any value other than the two permissions maps to 0, the public entry, e.g.
		// "private" gives 0 and "protected" gives 1.
		return 0;
	}

	/**
	 * 属性值为空串时是否仍要写入xml：条件(condition)缺省时为"true"，所以空条件必须保留
	 * @param elementName 元素名
	 * @param attrName 属性名
	 */
	public static boolean isSpecialAttr(String elementName, String attrName) {
		// elementName plays no part in the result, so condition counts as special on every
		// element.
		return "condition".equals(attrName);
	}

	/**
	 * 动作是否为活动的自动动作
	 */
	public static boolean isAutoAction(List autoActions, String actionName) {
		for (Object o : autoActions) {
			// Each element is cast to AutoAction, so the list must hold only that type, and
			// actionName must not be null.
			if (actionName.equals(((AutoAction) o).getAction())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 动作在事件(before、after)上的监听处理过程，没有时为空串
	 */
	public static String findListenerHandler(List listeners, String actionName, String event) {
		for (Object o : listeners) {
			Listener listener = (Listener) o;
			// Both the action and the event must match; the handler of the first listener that
			// matches is returned.
			if (actionName.equals(listener.getAction()) && event.equals(listener.getEvent())) {
				return listener.getHandler();
			}
		}
		return "";
	}
}
