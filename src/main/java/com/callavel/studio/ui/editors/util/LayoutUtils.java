/*
 * Answers two layout questions about xui elements: whether a view declares an excel-type layout
 * child, and whether an element sits anywhere inside an excel layout component.
 */
package com.callavel.studio.ui.editors.util;

import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.ui.editors.xui.XuiElement;

import org.w3c.dom.Element;

/**
 * 布局相关的判断
 */
public class LayoutUtils {

	/** excel布局组件 */
	public static final String EXCEL_LAYOUT = "$UI/system/components/callavel/excelLayout/excelLayout";

	/**
	 * view是否使用单元格(excel)布局：其下的layout元素type为excel
	 */
	public static boolean isCellLayout(XuiElement view) {
		// Only the first child whose local name is layout is checked, whatever its prefix.
		Element layout = W3cDocumentHelper.getFirstChildXmlElementByTag(view.getOriginElement(), "layout");
		return layout != null && "excel".equals(layout.getAttribute("type"));
	}

	/**
	 * 元素是否放在excel布局组件中
	 */
	public static boolean isInExcelLayout(XuiElement element) {
		XuiElement parent = element.getParentElement();
		// Walks every ancestor, not just the direct parent.
		while (parent != null) {
			if (EXCEL_LAYOUT.equals(parent.getName())) {
				return true;
			}
			parent = parent.getParentElement();
		}
		return false;
	}
}
