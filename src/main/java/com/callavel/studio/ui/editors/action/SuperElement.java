/*
 * Base for editor tree nodes. Each node holds a name, a deletion flag, a parent link, a child list
 * and an arbitrary data object. addChild and removeChild keep the parent link in step with the
 * child list.
 */
package com.callavel.studio.ui.editors.action;

import com.callavel.studio.ui.editors.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public  abstract class SuperElement {
	String name;
	public boolean delete;// 是否删除标记
	
	private SuperElement parent;

	private List<SuperElement> children=new ArrayList<SuperElement>(); // 子元素集合

	public SuperElement() {
		super();
	}

	/**
	 * 元素父对象
	 */
	SuperElement getParent() {
		return parent;
	}

	String getDisplayName() {
		return name;
	}

	public SuperElement(String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}

	Image getIcon() {
		return ImageManager.getIconByFileName("refer_module.gif");
	}

	/**
	 * 返回子元素
	 */
	List<SuperElement> getChildren() {
		return children;
	}

	/**
	 * 添加子元素
	 */
	void addChild(SuperElement element) {
		children.add(element);
		// Sets the back-link to this node. It does not remove the element from any earlier
		// parent's list.
		element.parent = this;
	}


	/**
	 * 删除子元素
	 */
	void removeChild(SuperElement element) {
		// The parent is cleared even if the element is not in this list. The remove call matches
		// by equals.
		element.parent = null;
		children.remove(element);
	}
	
	// 取得非命名空间的元素名
	public static String getNoNamespaceName(String elementName) {
		String result = elementName;
		// Only the text after the first colon is kept. For example, "xs:element" gives "element"
		// and "a:b:c" gives "b:c". A name without a colon is returned unchanged.
		if (elementName.contains(":")) {
			result = elementName.substring(elementName.indexOf(":") + 1, elementName.length());
		}
		return result;
	}
	
	
	private Object data;
	
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
	
}
