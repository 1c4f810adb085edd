/*
 * Holds the mapping settings for one table: its primary and foreign keys, its mapped and ignored
 * columns, and how its rows map to concepts. Concepts are registered with their discriminator
 * values through addConcept and listed by getConcepts. The lists and the concept map are created
 * empty, so their getters never return null, and they are returned live, so edits by a caller
 * change this object.
 */
package com.callavel.d2o.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableConfigure {
	/**
	 * True:该配置是主配置， False:辅助配置
	 */
	private boolean master = true;
	/**
	 * 表名
	 */
	private String tableName = null;
	/**
	 * 主键约束
	 */
	private PKConfigure primaryKey = null;

	/**
	 * 外键约束
	 */
	private List<FKConfigure> foreignKeys = new ArrayList<FKConfigure>();

	/**
	 * 数据表中的数据列
	 */
	private List<ColumnConfigure> columns = new ArrayList<ColumnConfigure>();
	/**
	 * 在表中不映射到本体中的数据列 , 该数据不在数据列数据中进行描述。
	 */
	private List<String> ignoreColumns = new ArrayList<String>();
	/**
	 * 分辨列，用来区分同一个表在不同的本体描述 该配置未发现这个列，如果本体描述多个概念，则系统发出警告；如果是本体描述是一个概念，则该列不存在也是允许的。
	 * 该描述的是concept列的名称
	 */
	private String discrimColumn = null;
	/**
	 * 分辨列的数据类型
	 */
	private String discrimColumnType = null;
	/**
	 * 在分辨列中描述一个概念的变量 “概念名,变量值”
	 */
	private Map<String, String> discrimValues = new LinkedHashMap<String, String>();
	/**
	 * 标明行与概念的对应关系
	 */
	private TableMappingCatalog mappingCatalog = TableMappingCatalog.OneToOneConcept;

	/**
	 * 专用于OneToRelation
	 */
	private String relation = null;

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	/**
	 * Sets only the table name; every other field keeps its default, so a new configuration is a
	 * master OneToOneConcept mapping with no keys or columns.
	 */
	public TableConfigure(String tableName) {
		this.tableName = tableName;
	}

	public List<String> getIgnoreColumns() {
		return ignoreColumns;
	}

	public void addIgnoreColumn(String column) {
		ignoreColumns.add(column);
	}

	public String getDiscrimColumn() {
		return discrimColumn;
	}

	public List<ColumnConfigure> getColumns() {
		return columns;
	}

	public void addColumn(ColumnConfigure configure) {
		columns.add(configure);
	}

	/**
	 * A live key view of the LinkedHashMap: concepts come back in the order first added, and
	 * removing a key from the view removes that concept.
	 */
	public Collection<String> getConcepts() {
		return discrimValues.keySet();
	}

	public String getDiscrimValue(String concept) {
		return discrimValues.get(concept);
	}

	/**
	 * Re-adding an existing concept replaces its value but keeps its original position.
	 */
	public void addConcept(String concept, String discrimValue) {
		discrimValues.put(concept, discrimValue);
	}

	public List<FKConfigure> getForeignKeys() {
		return foreignKeys;
	}

	public void addForeignKey(FKConfigure configure) {
		foreignKeys.add(configure);
	}

	public PKConfigure getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * Requires a non-null key, since it reads that key's table name; a key without a table name
	 * takes this table's name, while a key that has one keeps it.
	 */
	public void setPrimaryKey(PKConfigure primaryKey) {
		this.primaryKey = primaryKey;
		if (primaryKey.getTableName() == null) {
			primaryKey.setTableName(this.tableName);
		}
	}

	public String getTableName() {
		return tableName;
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	/**
	 * True only when the catalog is OneToRelation; a null catalog set through setMappingCatalog
	 * gives false.
	 */
	public boolean isRelation() {
		return TableMappingCatalog.OneToRelation.equals(mappingCatalog);
	}

	public TableMappingCatalog getMappingCatalog() {
		return mappingCatalog;
	}

	public void setMappingCatalog(TableMappingCatalog mappingCatalog) {
		this.mappingCatalog = mappingCatalog;
	}

	public void setDiscrimColumn(String discrimColumn) {
		this.discrimColumn = discrimColumn;
	}

	public String getDiscrimColumnType() {
		return discrimColumnType;
	}

	public void setDiscrimColumnType(String discrimColumnType) {
		this.discrimColumnType = discrimColumnType;
	}
}
