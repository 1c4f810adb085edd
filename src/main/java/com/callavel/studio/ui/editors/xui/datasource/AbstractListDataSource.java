/*
 * Base for list data sources that pair a list of display labels with a parallel list of values, so
 * the label at index i belongs to the value at index i. Subclasses supply both lists and set up
 * their state in init, which the constructor calls. Lookups by label or value take the index found
 * in one list and read the other list at that index. Two caches keyed by data source name are held
 * here for subclasses to fill.
 */
package com.callavel.studio.ui.editors.xui.datasource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractListDataSource implements IPropertyEditorDataSource {

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	/**
	 * Field initializers run before the constructor body, so both caches already exist when init
	 * is called.
	 */
	protected Map<String, List> labelCacheMap = new HashMap<String, List>();
	protected Map<String, List> valueCacheMap = new HashMap<String, List>();
	/*
	 * 当前数据源的名称
	 */
	protected String dsName;
	/*
	 * 扩展到各个dataSource中实现特殊操作
	 */
	protected Map paramsMap = new HashMap();

	public AbstractListDataSource() {
		// init runs from this constructor, before any subclass field initializers, so a subclass
		// field that has an initializer would overwrite whatever init assigned to it.
		init();
	}

	abstract public void init();

	public String[] getLabelItemsAsArray() {
		List labelList = getLabelItems();
		if (labelList == null || labelList.size() == 0) {
			return new String[0];
		}
		return toStringArray(labelList);
	}

	abstract public List getLabelItems();

	public String[] getValueItemsAsArray() {
		List valueList = getValueItems();
		if (valueList == null || valueList.size() == 0) {
			return new String[0];
		}
		return toStringArray(valueList);
	}

	abstract public List getValueItems();

	public String getLabel(int index) {
		// -1 is the not-found result of the index lookups, so it maps straight to null; an index
		// at or past the list size also gives null.
		if (index == -1)
			return null;
		List labelItems = getLabelItems();
		if (labelItems != null && index < labelItems.size()) {
			return (String) labelItems.get(index);
		}
		return null;
	}

	public String getValue(int index) {
		if (index == -1)
			return null;
		List valueItems = getValueItems();
		if (valueItems != null && index < valueItems.size()) {
			return (String) valueItems.get(index);
		}
		return null;
	}

	public int getLabelIdx(String label) {
		List labelItems = getLabelItems();
		if (labelItems != null && 0 < labelItems.size()) {
			// indexOf returns the first match, so with duplicate labels only the earliest one is
			// ever found.
			return labelItems.indexOf(label);
		}
		return -1;
	}

	public int getValueIdx(String value) {
		List valueItems = getValueItems();
		if (valueItems != null && 0 < valueItems.size()) {
			return valueItems.indexOf(value);
		}
		return -1;
	}

	public String getLabelByValue(String value) {
		// With values [a, b] and labels [A, B], value b gives index 1 and so label B; an unknown
		// value gives null.
		int idx = getValueIdx(value);
		if (idx != -1) {
			return getLabel(idx);
		} else {
			return null;
		}
	}

	public String getValueByLabel(String label) {
		int idx = getLabelIdx(label);
		if (idx != -1) {
			return getValue(idx);
		} else {
			return null;
		}
	}

	public String[] toStringArray(List<String> labels) {
		String[] result = new String[labels.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = labels.get(i);
		}
		return result;
	}

	public Map getParamsMap() {
		return paramsMap;
	}

	public void setParamsMap(Map<String, String> paramsMap) {
		this.paramsMap = paramsMap;
	}

}
