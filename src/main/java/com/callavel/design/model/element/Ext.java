/*
 * Keeps an extension definition's name, namespace, owner and type as text, plus its labels. Each
 * setter runs through setProperty, so the owner document may refuse it. getLabelList returns the
 * field directly rather than using the base class's reflective lookup.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 扩展属性定义：&lt;ext name="" namespace="" owner="" type=""&gt;&lt;label/&gt;&lt;/ext&gt;
 */
public class Ext extends BaseMElement {
	private String name;
	private String namespace;
	private String owner;
	private String type;
	private List<Label> labelList = new ArrayList<Label>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		setProperty("namespace", namespace);
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		setProperty("owner", owner);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		setProperty("type", type);
	}

	public List<Label> getLabelList() {
		return labelList;
	}
}
