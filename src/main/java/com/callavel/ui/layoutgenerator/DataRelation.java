/*
 * Immutable holder for one relation's name, alias name, label and data type, all set only through
 * the constructor.
 */
package com.callavel.ui.layoutgenerator;

/**
 * 数据的一个关系(列)：由逗号分隔的四段文本"名称,别名,显示名称,数据类型"得到
 */
public class DataRelation {
	private String name;
	private String aliasName;
	private String label;
	private String dataType;

	public DataRelation(String name, String aliasName, String label, String dataType) {
		this.name = name;
		this.aliasName = aliasName;
		this.label = label;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public String getAliasName() {
		return aliasName;
	}

	public String getLabel() {
		return label;
	}
}
