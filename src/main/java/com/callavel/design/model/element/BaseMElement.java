/*
 * Gives each model element its runtime side: reflective access to the XML fields a subclass
 * declares, child management, and links to parent, owner document, model name and file.
 * setProperty and addChild locate fields by name through findField, which searches the subclass
 * chain but never this class. setProperty, addChild and removeChild ask the owner document through
 * a before hook that can cancel the change, unless addChild is called with notify false. They then
 * update the field and, for children, the flat allChild list, and call the matching after hook.
 * Names with no field go into otherProps, and every name set is recorded in modifiedProps.
 */
package com.callavel.design.model.element;

import com.callavel.design.model.MDocument;
import com.callavel.design.model.ModelUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 模型元素基类
 * 子类只声明xml中的内容：属性(String/boolean/int/Integer字段，字段名为属性名的驼峰形式，text为元素文本)，
 * 子元素(List字段名为"子元素属性名+List"，单个子元素字段名为子元素属性名)；
 * 其余的运行信息(父元素、所属文档、用户数据、修改状态)都放在这里。
 */
public class BaseMElement implements IMElement {

	/**
	 * 元素在文件中的位置
	 */
	public static class Location {
		private int lineNum;
		private int colNum;

		public Location(int lineNum, int colNum) {
			this.lineNum = lineNum;
			this.colNum = colNum;
		}

		public int getLineNum() {
			return lineNum;
		}

		public int getColNum() {
			return colNum;
		}
	}

	private transient IMElement parentMElement;
	private transient MDocument ownerMDocument;
	private transient String ownerModelName;
	private transient String ownerFile;
	/**
	 * Every child in order of addition, across all types, including children whose class matches
	 * no field; removeChild and findChildByProperty search only this list.
	 */
	private transient List<IMElement> allChild = new ArrayList<IMElement>();
	private transient Map<String, Object> userData;
	/**
	 * Names passed to setPropertyValue; nothing in this class clears it, so getPropModifyState
	 * stays true once a name is set.
	 */
	private transient Set<String> modifiedProps = new HashSet<String>();
	private transient Map<String, Object> otherProps;
	private transient List<String[]> exts;
	private transient Location location;

	/*------------------------- 子元素 -------------------------*/

	public void addChild(IMElement child) {
		// The property comes from the class: an AdvanceRule child becomes "advanceRule" and goes
		// into advanceRuleList, and -1 appends.
		addChild(lowerFirst(child.getClass().getSimpleName()), child, -1, true);
	}

	public void addChild(int index, IMElement child) {
		addChild(lowerFirst(child.getClass().getSimpleName()), child, index, true);
	}

	public void addChild(String propName, IMElement child) {
		addChild(propName, child, -1, true);
	}

	/**
	 * 加入子元素
	 * @param notify 是否通知所属文档(解析时不通知)
	 */
	public void addChild(String propName, IMElement child, int index, boolean notify) {
		if (child == null)
			return;
		String prop = lowerFirst(propName);
		MDocument doc = getOwnerMDocument();
		// If the document answers false, the add is cancelled before anything changes.
		if (notify && doc != null && !doc.beforeAddChild(this, prop, child))
			return;
		try {
			// A list field named prop + "List" wins over a single field named prop; a null list is
			// created on demand.
			Field f = findField(getClass(), prop + "List");
			if (f != null && List.class.isAssignableFrom(f.getType())) {
				List list = (List) f.get(this);
				if (list == null) {
					list = new ArrayList();
					f.set(this, list);
				}
				// An index outside 0..size-1 appends, so index 5 on a two-item list adds at the
				// end.
				if (index >= 0 && index < list.size())
					list.add(index, child);
				else
					list.add(child);
			} else {
				f = findField(getClass(), prop);
				// Single-child case such as ExecuteRule.executorRange: the field is set only if
				// its type accepts the child, and a replaced child is dropped from allChild.
				if (f != null && f.getType().isInstance(child)) {
					IMElement old = (IMElement) f.get(this);
					if (old != null && old != child)
						allChild.remove(old);
					f.set(this, child);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		// The same index is used for allChild, where it counts children of every type.
		if (index >= 0 && index < allChild.size())
			allChild.add(index, child);
		else
			allChild.add(child);
		child.setParentMElement(this);
		if (child instanceof BaseMElement) {
			BaseMElement c = (BaseMElement) child;
			// A child only inherits the model name and file it lacks; setOwnerModelName and
			// setOwnerFile instead overwrite the whole subtree.
			if (c.ownerModelName == null)
				c.ownerModelName = this.ownerModelName;
			if (c.ownerFile == null)
				c.ownerFile = this.ownerFile;
		}
		if (doc != null)
			child.setOwnerMDocument(doc);
		if (notify && doc != null)
			doc.afterAddChild(this, prop, child, index);
	}

	public void removeChild(IMElement child) {
		int index = allChild.indexOf(child);
		if (index == -1)
			return;
		String prop = lowerFirst(child.getClass().getSimpleName());
		MDocument doc = getOwnerMDocument();
		if (doc != null && !doc.beforeRemoveChild(this, prop, child))
			return;
		// Only the typed field and allChild are cleared; the child keeps its parent and document
		// links.
		detach(child);
		allChild.remove(index);
		if (doc != null)
			doc.afterRemoveChild(this, prop, child, index);
	}

	public void removeChild(String propName, IMElement child) {
		removeChild(child);
	}

	/**
	 * 清除所有子元素(不通知文档)
	 */
	public void clear() {
		// No document hooks run, and the children keep their parent links.
		for (IMElement child : allChild)
			detach(child);
		allChild.clear();
	}

	/**
	 * 从子元素字段中去掉
	 */
	private void detach(IMElement child) {
		String prop = lowerFirst(child.getClass().getSimpleName());
		try {
			Field f = findField(getClass(), prop + "List");
			if (f != null && f.get(this) instanceof List)
				((List) f.get(this)).remove(child);
			// Both the list field and the single field are tried; the single field is nulled only
			// if it holds this exact child.
			f = findField(getClass(), prop);
			if (f != null && f.get(this) == child)
				f.set(this, null);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public List getAllChild() {
		return allChild;
	}

	/**
	 * 按属性名取子元素列表，如getChildList("label")
	 */
	public List getChildList(String propName) {
		String prop = lowerFirst(propName);
		// A declared list is returned live; otherwise children are filtered by class name into a
		// new list, so edits to that list do not reach this element.
		Field f = findField(getClass(), prop + "List");
		if (f != null && List.class.isAssignableFrom(f.getType())) {
			try {
				List list = (List) f.get(this);
				if (list == null) {
					list = new ArrayList();
					f.set(this, list);
				}
				return list;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		List result = new ArrayList();
		for (IMElement child : allChild) {
			if (prop.equals(lowerFirst(child.getClass().getSimpleName())))
				result.add(child);
		}
		return result;
	}

	/**
	 * 在子元素中查找属性值为value的元素
	 */
	public IMElement findChildByProperty(String propName, String value) {
		return findChildByProperty(new String[] { propName }, new String[] { value });
	}

	public IMElement findChildByProperty(String[] propNames, String[] values) {
		for (IMElement child : allChild) {
			boolean match = true;
			for (int i = 0; i < propNames.length && match; i++) {
				Object v = child.getProperty(propNames[i]);
				// Values are compared via toString, so an Integer 5 matches "5", and a null value
				// matches only a null property. values needs at least as many entries as
				// propNames.
				match = values[i] == null ? v == null : v != null && values[i].equals(v.toString());
			}
			if (match)
				return child;
		}
		return null;
	}

	/*------------------------- 属性 -------------------------*/

	public boolean hasProperty(String name) {
		return findField(getClass(), name) != null;
	}

	public Object getProperty(String name) {
		Field f = findField(getClass(), name);
		try {
			if (f != null)
				return f.get(this);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		// Names with no field come from otherProps; hasProperty still reports them as missing.
		return otherProps == null ? null : otherProps.get(name);
	}

	/**
	 * 设置属性并通知所属文档
	 */
	public void setProperty(String name, Object value) {
		MDocument doc = getOwnerMDocument();
		if (doc != null && !doc.beforePropertyChanged(this, name, value))
			return;
		// The after hook receives the raw value, not the converted one.
		setPropertyValue(name, value);
		if (doc != null)
			doc.afterPropertyChanged(this, name, value);
	}

	/**
	 * 只设置属性值，字符串按字段类型转换
	 */
	public void setPropertyValue(String name, Object value) {
		Field f = findField(getClass(), name);
		if (f == null) {
			if (otherProps == null)
				otherProps = new HashMap<String, Object>();
			otherProps.put(name, value);
		} else {
			try {
				f.set(this, convert(value, f.getType()));
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		modifiedProps.add(name);
	}

	public boolean getPropModifyState(String name) {
		return modifiedProps.contains(name);
	}

	private static Object convert(Object value, Class type) {
		// Null becomes false for boolean and 0 for int, so primitive fields can take it.
		if (value == null || type.isInstance(value)) {
			if (value == null && type == boolean.class)
				return Boolean.FALSE;
			if (value == null && type == int.class)
				return Integer.valueOf(0);
			return value;
		}
		// Text is trimmed for boolean and int, not for String: " 12 " gives 12, "" gives 0 (or
		// null for Integer), "TRUE" gives true, "yes" gives false, and "abc" throws
		// NumberFormatException.
		String s = value.toString().trim();
		if (type == String.class)
			return value.toString();
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(s);
		if (type == int.class || type == Integer.class) {
			if (s.equals(""))
				return type == int.class ? Integer.valueOf(0) : null;
			return Integer.valueOf(s);
		}
		return value;
	}

	/*------------------------- 标签 -------------------------*/

	public List<Label> getLabelList() {
		return (List<Label>) getChildList("label");
	}

	public Label getLabelByLang(String lang) {
		for (Label label : getLabelList()) {
			if (lang != null && lang.equals(label.getLanguage()))
				return label;
		}
		return null;
	}

	public String getLabelTextByLang(String lang) {
		Label label = getLabelByLang(lang);
		return label == null ? null : label.getText();
	}

	/**
	 * 当前语言的标签，没有时取第一个
	 */
	public Label getLocalLabel() {
		// The default locale string, such as "zh_CN", must equal the label's language exactly;
		// otherwise the first label is used.
		Label label = getLabelByLang(Locale.getDefault().toString());
		if (label == null && getLabelList().size() > 0)
			label = getLabelList().get(0);
		return label;
	}

	/**
	 * 当前语言的标签文本，没有标签时取名称
	 */
	public String getLocalLabelText() {
		Label label = getLocalLabel();
		if (label != null && label.getText() != null)
			return label.getText();
		// With no label text the name property is used, and an empty string rather than null when
		// that is missing too.
		Object name = getProperty("name");
		return name == null ? "" : name.toString();
	}

	/*------------------------- 所属 -------------------------*/

	public IMElement getParentMElement() {
		return parentMElement;
	}

	public void setParentMElement(IMElement parent) {
		this.parentMElement = parent;
	}

	public MDocument getOwnerMDocument() {
		return ownerMDocument;
	}

	/**
	 * 设置所属文档(包括所有子元素)
	 */
	public void setOwnerMDocument(MDocument doc) {
		this.ownerMDocument = doc;
		for (IMElement child : allChild) {
			if (child != doc)
				child.setOwnerMDocument(doc);
		}
	}

	public String getOwnerModelName() {
		// The document itself is excluded, so it never asks itself.
		if (ownerModelName == null && ownerMDocument != null && ownerMDocument != this)
			return ownerMDocument.getOwnerModelName();
		return ownerModelName;
	}

	public void setOwnerModelName(String ownerModelName) {
		this.ownerModelName = ownerModelName;
		for (IMElement child : allChild) {
			if (child instanceof BaseMElement)
				((BaseMElement) child).setOwnerModelName(ownerModelName);
		}
	}

	public String getOwnerFile() {
		if (ownerFile == null && ownerMDocument != null && ownerMDocument != this)
			return ownerMDocument.getFileName();
		return ownerFile;
	}

	public void setOwnerFile(String ownerFile) {
		this.ownerFile = ownerFile;
		for (IMElement child : allChild) {
			if (child instanceof BaseMElement)
				((BaseMElement) child).setOwnerFile(ownerFile);
		}
	}

	public String getTagName() {
		return ModelUtil.javaNameToXmlName(getClass().getSimpleName());
	}

	public Location getLoaction() {
		return location;
	}

	public void setLocation(int lineNum, int colNum) {
		this.location = new Location(lineNum, colNum);
	}

	/*------------------------- 其他 -------------------------*/

	public Object getUserData(String key) {
		return userData == null ? null : userData.get(key);
	}

	public void setUserData(String key, Object value) {
		if (userData == null)
			userData = new HashMap<String, Object>();
		userData.put(key, value);
	}

	public void addExt(String namespace, String name, String xml, boolean element) {
		if (exts == null)
			exts = new ArrayList<String[]>();
		exts.add(new String[] { namespace, name, xml, String.valueOf(element) });
	}

	protected static String lowerFirst(String name) {
		if (name == null || name.length() == 0)
			return name;
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * 在子类中查找字段(不含本类的运行信息字段)
	 */
	private static Field findField(Class cls, String name) {
		// The search stops before BaseMElement, so the nearest subclass declaration wins and the
		// runtime fields above are never exposed as properties.
		for (Class c = cls; c != null && c != BaseMElement.class && c != Object.class; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				// A static field of that name ends the search with null instead of trying
				// superclasses.
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()))
					return null;
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// 查找父类
			}
		}
		return null;
	}
}
