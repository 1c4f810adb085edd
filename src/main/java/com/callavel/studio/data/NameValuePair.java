/*
 * Mutable pair of a string name and an arbitrary object value; only the value has a setter, so the
 * name is normally set once through the constructor.
 */
package com.callavel.studio.data;

/***
 * 命名值对
 */
class NameValuePair {
	String name;

	Object value;

	public NameValuePair() {

	}

	public NameValuePair(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object v) {
		value = v;
	}

	@Override
	public String toString() {
		// Renders as (name:value), for example (age:5); a null name or value prints as null.
		StringBuffer rev = new StringBuffer();
		rev.append("(").append(getName()).append(":").append(getValue()).append(
				")");
		return rev.toString();
	}
}
