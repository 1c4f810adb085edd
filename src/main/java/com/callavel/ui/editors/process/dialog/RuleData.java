/*
 * Holds one rule as a name, a condition that defaults to "true", and a map from property name to
 * condition string. Its getters return an empty string instead of null.
 */
package com.callavel.ui.editors.process.dialog;

import java.util.HashMap;
import java.util.Map;

public class RuleData {
	protected String name = "";
	protected String condition = "true";
	protected Map<String, String> properties = new HashMap<String, String>();

	public String getName() {
		return name;
	};

	public void setName(String name) {
		this.name = name;
	}

	public String getCondition() {
		return condition == null ? "" : condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void clearProperties() {
		this.properties.clear();
	}

	public int getPropertiesCount() {
		return properties.size();
	}

	/**
	 * Position i follows HashMap key-set order, which is neither insertion order nor stable across
	 * later setProperty calls. An out-of-range i yields null.
	 */
	public String getPropertyName(int i) {
		Object[] arrays = this.properties.keySet().toArray();
		if (i >= 0 && i < arrays.length) {
			return (String) arrays[i];
		} else {
			return null;
		}
	}

	public void setProperty(String name, String condition) {
		properties.put(name, condition);
	}

	public String getProperty(String name) {
		String condition = properties.get(name);
		return condition == null ? "" : condition;
	}
}
