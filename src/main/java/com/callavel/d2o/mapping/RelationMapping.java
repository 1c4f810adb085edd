/*
 * Describes how one relation of a concept is stored: the relation name, whether it links to
 * another object, its range type, the store kind, the table, and per-column names with SQL and
 * data types plus size and scale.
 */
package com.callavel.d2o.mapping;

/**
 * 概念关系到 存储的映射
 */
public class RelationMapping {
	// 概念名
	private String concept = null;
	// 关系名
	private String relation = null;
	// 是否是对象关系
	private boolean objectRelation = false;
	// 关系的定义域类型
	private String range = null;
	// 存储类型，例如：LOCAL-STORE|REMOTE-STORE|THIRD-PARTY-STORE
	private String store = Store.local();
	// 表名
	private String tableName = null;
	// 字段名
	private String[] columns = new String[2];
	// 与字段名对应的sql类型
	private String[] sqlTypes = new String[2];
	// 与字段名对应的数据类型
	private String[] dataTypes = new String[2];
	//字段定义： 精度
	private int size = 0;
	//字段定义： 标度
	private int scale = 0;

	/**
	 * Returns the stored array itself; by default it has two null slots, matching the two-slot
	 * sqlTypes and dataTypes arrays, and writing into it changes this mapping.
	 */
	public String[] getColumns() {
		return columns;
	}

	/**
	 * Keeps the caller's array as is, so its length need not stay two and the three arrays can
	 * drift apart in length.
	 */
	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	public String getConcept() {
		return concept;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	public String[] getDataTypes() {
		return dataTypes;
	}

	public void setDataTypes(String[] dataTypes) {
		this.dataTypes = dataTypes;
	}

	/**
	 * This name is the key ConceptMapping.addRelation files the mapping under.
	 */
	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String[] getSqlTypes() {
		return sqlTypes;
	}

	public void setSqlTypes(String[] sqlTypes) {
		this.sqlTypes = sqlTypes;
	}

	/**
	 * Starts as the value of Store.local(); setStore accepts any string, while Store.toCode throws
	 * for names outside its three.
	 */
	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public boolean isObjectRelation() {
		return objectRelation;
	}

	public void setObjectRelation(boolean objectRelation) {
		this.objectRelation = objectRelation;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	/**
	 * 标度
	 */
	public int getScale() {
		return this.scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	/**
	 * 精度
	 */
	public int getSize() {
		// Both size and scale default to 0 when never set.
		return this.size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
