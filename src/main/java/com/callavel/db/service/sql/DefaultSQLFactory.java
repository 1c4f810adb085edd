/*
 * Builds ALTER TABLE statements as string arrays without touching a database. The table is
 * qualified with a schema when one is given.
 */
package com.callavel.db.service.sql;

import com.callavel.db.model.TableColumn;

/**
 * 生成DDL语句（不执行），各数据库的SQL工厂继承此类改写自己的语法
 */
public class DefaultSQLFactory {
	// 需要显示长度的字段类型
	private static final String VISIBLE_COLUMN_SIZE_PATTERN = ".*CHAR.*|^DECIMAL|^NUMERIC|^NUMBER";

	/**
	 * 删除字段
	 */
	public String[] createDropColumnDDL(String tableSpace, String tableName, String column, boolean checkExists) {
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE ");
		sb.append(getTableName(tableSpace, tableName));
		sb.append(" DROP COLUMN ");
		sb.append(column);
		return new String[]{sb.toString()};
	}

	/**
	 * 添加字段
	 */
	public String[] createAddColumnDDL(String tableSpace, String tableName, TableColumn column) {
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE ");
		sb.append(getTableName(tableSpace, tableName));
		sb.append(" ADD ");
		sb.append(column.getColumnName());
		sb.append(" ");
		sb.append(column.getTypeName());
		// matches() needs a full match, so this pattern covers type names that contain CHAR, or
		// that are exactly DECIMAL, NUMERIC or NUMBER. VARCHAR with size 50 gives VARCHAR(50),
		// NUMBER with size 10 and 2 digits gives NUMBER(10,2), and INTEGER gets no size.
		if (column.getTypeName().toUpperCase().matches(VISIBLE_COLUMN_SIZE_PATTERN) && column.getColumnSize() > 0) {
			sb.append("(");
			sb.append(column.getColumnSize());
			if (column.getDecimalDigits() > 0) {
				sb.append(",").append(column.getDecimalDigits());
			}
			sb.append(")");
		}
		// The default is inserted verbatim, so any quotes it needs must already be part of the
		// value.
		if (column.getDefaultValue() != null && !"".equals(column.getDefaultValue())) {
			sb.append(" DEFAULT ").append(column.getDefaultValue());
		}
		if (column.isNotNull()) {
			sb.append(" NOT NULL");
		}
		return new String[]{sb.toString()};
	}

	// 表名 形如 schema.tablename
	private String getTableName(String tableSpace, String tableName) {
		// A null or blank schema yields the bare table name; otherwise the result is schema.table,
		// e.g. HR.EMP.
		if (tableSpace == null || tableSpace.trim().equals("")) {
			return tableName;
		}
		return tableSpace + "." + tableName;
	}
}
