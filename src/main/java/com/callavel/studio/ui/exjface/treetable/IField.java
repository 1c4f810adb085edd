package com.callavel.studio.ui.exjface.treetable;

import org.eclipse.swt.graphics.Image;

/**
 * @description ExJFace内核 - 字段定义接口。
 */
public interface IField {
	/**
	 * 获取列名称。
	 * 
	 * @return
	 */
	String getColumnHeaderText();
	/**
	 * 获取显示值。
	 * 
	 * @param element
	 * @return
	 */
	String getValue(Object element);
	/**
	 * 获取显示图标。
	 * 
	 * @param element
	 * @return
	 */
	Image getImage(Object element);
	/**
	 * 与对象值进行比较。-1 <, 0 =, 1 >
	 * 
	 * @param element1
	 * @param element2
	 * @return -1 <, 0 =, 1 >
	 */
	int compare(Object element1, Object element2);
	/**
	 * 默认排序方式 SWT.NONE/SWT.UP/SWT.DOWN
	 * 
	 * @return
	 */
	int getDefaultDirection();
	/**
	 * 对应列宽度
	 * 
	 * @return
	 */
	int getPreferredWidth();
}
