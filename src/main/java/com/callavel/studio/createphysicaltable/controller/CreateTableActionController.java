/*
 * Carries out the physical-table wizard against a database: it opens and caches JDBC connections
 * per data source, reads existing columns, remarks and indexes, and applies the model definitions.
 * createTablesFromDefine decides for each table between creating, dropping and recreating, or
 * altering in place, and records every action and warning in a ResultInfo. Database-specific work
 * goes through the IDBService that AbstractDBService returns for the connection. Column
 * differences come from CreatePhysicalTableService, and the same comparison drives both the
 * preview in getColumnChangedInfos and the changes in alterTable.
 */
package com.callavel.studio.createphysicaltable.controller;

import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.service.AbstractDBService;
import com.callavel.db.service.IDBService;
import com.callavel.db.util.ConnectionUtil;
import com.callavel.studio.createphysicaltable.model.ColumnChangedInfo;
import com.callavel.studio.createphysicaltable.model.CreateColumnInfoBean;
import com.callavel.studio.createphysicaltable.model.CreateIndexInfoBean;
import com.callavel.studio.createphysicaltable.model.CreateTableInfoBean;
import com.callavel.studio.createphysicaltable.model.CreateTablesBean;
import com.callavel.studio.createphysicaltable.model.ResultInfo;
import com.callavel.studio.createphysicaltable.service.CreatePhysicalTableService;
import com.callavel.studio.createphysicaltable.util.BeanUtil;
import com.callavel.studio.util.LogUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 建表向导的动作：直接连接本地配置的数据源（dscfg.xml），读取物理表结构，创建或修改表
 */
public class CreateTableActionController {
	// 数据库类型（BeanUtil 中解析出的名称）对应的 jdbc url 前缀，用于取得数据库服务
	private static final Map<String, String> DB_TYPE_URLS = new HashMap<String, String>();
	static {
		DB_TYPE_URLS.put("ORACLE", "jdbc:oracle:");
		DB_TYPE_URLS.put("MS-SQLSERVER", "jdbc:sqlserver:");
		DB_TYPE_URLS.put("SYBASE", "jdbc:sybase:");
		DB_TYPE_URLS.put("DB2", "jdbc:db2:");
		DB_TYPE_URLS.put("MYSQL", "jdbc:mysql:");
	}

	// 已打开的连接，按数据源名称缓存
	private Map<String, Connection> connections = new HashMap<String, Connection>();

	private CreatePhysicalTableService service = new CreatePhysicalTableService();

	/**
	 * 获取数据源的连接
	 */
	public Connection getConnection(String dsName) throws Exception {
		Connection conn = connections.get(dsName);
		// A closed cached connection is replaced, so a caller may close a connection without
		// breaking later lookups for the same data source.
		if (conn == null || conn.isClosed()) {
			conn = ConnectionUtil.getConnectionByDsName(dsName);
			connections.put(dsName, conn);
		}
		return conn;
	}

	/**
	 * 获取显示字段大小的模式
	 */
	public String visibleColumnSizePattern(String dbType) throws Exception {
		// A type missing from the map, e.g. POSTGRES, falls back to an empty url passed to
		// getService.
		String url = DB_TYPE_URLS.get(dbType);
		return AbstractDBService.getService(url == null ? "" : url).getVisibleColumnSizePattern();
	}

	/**
	 * 获取多个表的字段，表不存在时为空列表
	 */
	public List<List<TableColumn>> getMultiColumns(String[] schemaNames, String[] tableNames, String dsName) throws Exception {
		Connection conn = getConnection(dsName);
		IDBService dbService = AbstractDBService.getService(conn);
		List<List<TableColumn>> columnsList = new ArrayList<List<TableColumn>>();
		// schemaNames and tableNames are parallel arrays read at the same index, and the result
		// keeps that order, with an empty list marking a missing table.
		for (int i = 0; i < tableNames.length; i++) {
			if (dbService.existTable(conn, schemaNames[i], tableNames[i])) {
				columnsList.add(dbService.getColumns(conn, schemaNames[i], tableNames[i], true));
			} else {
				columnsList.add(new ArrayList<TableColumn>());
			}
		}
		return columnsList;
	}

	/**
	 * 获取每个字段的变化信息
	 */
	public List<ColumnChangedInfo> getColumnChangedInfos(List<TableColumn> oldColumns, List<CreateColumnInfoBean> newColumns, boolean includeUnchanged,
			CreateTablesBean createTablesBean, String visibleColumnSizePattern, String dsName) {
		// Pure comparison of the given lists through the service; no connection is opened here.
		return service.getColumnChangedInfos(oldColumns, newColumns, includeUnchanged, createTablesBean, visibleColumnSizePattern);
	}

	/**
	 * 获取表的描述
	 */
	public String getTableRemarks(String schema, String tableName, String dsName) throws Exception {
		Connection conn = getConnection(dsName);
		return AbstractDBService.getService(conn).getTableRemarks(conn, schema, tableName);
	}

	/**
	 * 获取表的索引，key 为索引名称
	 */
	public Map<String, Index> getIndexes(String schema, String tableName, String dsName) throws Exception {
		Connection conn = getConnection(dsName);
		return AbstractDBService.getService(conn).getIndexes(conn, schema, tableName);
	}

	/**
	 * 根据定义创建或修改表
	 * 
	 * @param params
	 *            dsName（或 url、username、password、drivername），keepData、newTable、backTable（"true"/"false"），tables（List&lt;CreateTableInfoBean&gt;）
	 */
	public List<ResultInfo> createTablesFromDefine(Map params) throws Exception {
		// Each flag is true only for the String "true"; a missing value, "TRUE" or a Boolean
		// object all count as false.
		boolean keepData = "true".equals(params.get("keepData"));
		boolean newTable = "true".equals(params.get("newTable"));
		boolean backTable = "true".equals(params.get("backTable"));
		List<CreateTableInfoBean> tables = (List<CreateTableInfoBean>) params.get("tables");

		Connection conn;
		String dsName = (String) params.get("dsName");
		// A named data source wins and reuses the cached connection; otherwise a one-off
		// connection is opened from url, username, password and drivername.
		if (dsName != null) {
			conn = getConnection(dsName);
		} else {
			conn = ConnectionUtil.getConnection((String) params.get("username"), (String) params.get("password"), (String) params.get("url"),
					(String) params.get("drivername"), null);
		}
		List<ResultInfo> results = new ArrayList<ResultInfo>();
		try {
			IDBService dbService = AbstractDBService.getService(conn);
			String pattern = "";
			// If the pattern cannot be read, the error is dropped and the empty pattern is used
			// for every table.
			try {
				pattern = dbService.getVisibleColumnSizePattern();
			} catch (Exception e) {
			}
			for (CreateTableInfoBean table : tables) {
				ResultInfo r = new ResultInfo();
				r.setTableName(table.getNewTableName());
				results.add(r);
				try {
					// Existence is checked under the old table name, so a table being renamed is
					// found by its current name.
					if (!dbService.existTable(conn, table.getSchema(), table.getOldTablename())) {
						createTable(conn, dbService, table, r);
						r.setStatus(1);
						r.setMsg("创建成功");
					} else if (newTable) {
						recreateTable(conn, dbService, table, keepData, backTable, r);
						r.setStatus(2);
						r.setMsg("重建成功");
					} else {
						alterTable(conn, dbService, table, keepData, backTable, pattern, r);
						r.setStatus(3);
						r.setMsg("修改成功");
					}
					// Any prompt overrides the success code with 4, so the status ends as 1
					// created, 2 recreated, 3 altered, 4 done with warnings, or 5 failed.
					if (r.getPrompts().size() > 0) {
						r.setStatus(4);
						r.setMsg("处理完成，但有警告");
					}
				} catch (Exception e) {
					// A failure is logged and recorded for this table only; the loop goes on with
					// the next table on the same connection.
					LogUtil.error("生成数据库表：处理表" + table.getNewTableName() + "失败。", e);
					r.setStatus(5);
					r.setMsg("处理失败：" + e.getMessage());
				}
			}
		} finally {
			// The connection is closed here even when it came from the cache, so its cache entry
			// is removed as well.
			if (dsName != null) {
				connections.remove(dsName);
			}
			conn.close();
		}
		return results;
	}

	// 创建新表及其索引
	private void createTable(Connection conn, IDBService dbService, CreateTableInfoBean tableBean, ResultInfo r) throws Exception {
		Table table = new Table();
		table.setSchema(tableBean.getSchema());
		table.setTableName(tableBean.getNewTableName());
		table.setRemarks(tableBean.getRemarks());
		for (CreateColumnInfoBean column : tableBean.getColumns()) {
			table.getColumns().add(BeanUtil.convertToTableColumn(column));
		}
		// Primary-key columns are derived from the same column beans, so the key follows the
		// column definitions.
		table.setPkColumns(BeanUtil.convertToTablePKColumns(tableBean.getColumns()));
		dbService.createTable(conn, table);
		r.getActions().add("创建表" + tableBean.getNewTableName());
		// Indexes are created only once the table exists; each failure becomes a prompt rather
		// than an exception.
		for (CreateIndexInfoBean index : tableBean.getIndexes()) {
			createIndex(conn, dbService, tableBean, index, r);
		}
	}

	// 强制建表：删除原表后重新创建，需要时备份并导回数据
	private void recreateTable(Connection conn, IDBService dbService, CreateTableInfoBean tableBean, boolean keepData, boolean backTable, ResultInfo r)
			throws Exception {
		String schema = tableBean.getSchema();
		String oldName = tableBean.getOldTablename();
		// The old columns and row count are read before the drop, because both are gone
		// afterwards.
		List<TableColumn> oldColumns = dbService.getColumns(conn, schema, oldName, true);
		boolean hasData = dbService.count(conn, schema, oldName) > 0;
		// 备份表同时作为导回数据的来源
		String backName = null;
		// A backup is made only when rows exist and backTable or keepData asks for it; an empty
		// table is dropped without one.
		if (hasData && (backTable || keepData)) {
			backName = backupTable(conn, dbService, schema, oldName, r);
		}
		dbService.dropTable(conn, schema, oldName);
		r.getActions().add("删除表" + oldName);
		createTable(conn, dbService, tableBean, r);
		if (backName != null) {
			if (keepData) {
				// 导回新旧表中都存在的字段
				Set<String> oldNames = new HashSet<String>();
				// Old names are upper-cased so the match ignores case; a column with old name id
				// and new name user_id copies id into user_id when the old table had ID.
				for (TableColumn column : oldColumns) {
					oldNames.add(column.getColumnName().toUpperCase());
				}
				List<String> sourceFields = new ArrayList<String>();
				List<String> targetFields = new ArrayList<String>();
				for (CreateColumnInfoBean column : tableBean.getColumns()) {
					if (oldNames.contains(column.getOldColumnName().toUpperCase())) {
						sourceFields.add(column.getOldColumnName());
						targetFields.add(column.getNewColumnName());
					}
				}
				// A failed copy does not fail the table; it becomes a prompt, which later turns
				// the status into 4.
				try {
					dbService.copyTableData(conn, schema, backName, sourceFields, schema, tableBean.getNewTableName(), targetFields);
					r.getActions().add("从" + backName + "导回数据");
				} catch (Exception e) {
					r.getPrompts().add("表" + tableBean.getNewTableName() + "的原有数据未能保留（已备份在" + backName + "中）：" + e.getMessage());
				}
			}
			// The backup is kept only when backTable is set; with keepData alone it serves only as
			// the copy source and is then dropped.
			if (!backTable) {
				dbService.dropTable(conn, schema, backName);
				r.getActions().add("删除临时表" + backName);
			}
		}
	}

	// 修改表结构：改名、增删改字段、描述和索引
	private void alterTable(Connection conn, IDBService dbService, CreateTableInfoBean tableBean, boolean keepData, boolean backTable, String pattern,
			ResultInfo r) throws Exception {
		String schema = tableBean.getSchema();
		String oldName = tableBean.getOldTablename();
		String newName = tableBean.getNewTableName();
		// Here the backup is only a copy and nothing is read back from it; it is made only when
		// backTable is set and rows exist.
		if (backTable && dbService.count(conn, schema, oldName) > 0) {
			backupTable(conn, dbService, schema, oldName, r);
		}
		// Columns are read under the old name before the rename; every later step uses newName.
		List<TableColumn> oldColumns = dbService.getColumns(conn, schema, oldName, true);
		// A change of case alone, e.g. user to USER, does not rename the table.
		if (!oldName.equalsIgnoreCase(newName)) {
			dbService.renameTable(conn, schema, oldName, newName);
			r.getActions().add("表" + oldName + "改名为" + newName);
		}

		// Status 1 modifies, 2 adds and 3 drops a column, and any other status leaves it as is;
		// the changes run in the order the service returns them.
		List<ColumnChangedInfo> infos = service.getColumnChangedInfos(oldColumns, tableBean.getColumns(), false, null, pattern);
		for (ColumnChangedInfo info : infos) {
			switch (info.getStatus()) {
			case 1:
				dbService.modifyColumn(conn, schema, newName, info.getOldColumn(), BeanUtil.convertToTableColumn(info.getNewColumn()));
				r.getActions().add("修改字段" + info.getNewColumn().getNewColumnName());
				break;
			case 2:
				dbService.addColumn(conn, BeanUtil.convertToTableColumn(info.getNewColumn()), schema, newName);
				r.getActions().add("新增字段" + info.getNewColumn().getNewColumnName());
				break;
			case 3:
				dbService.dropColumn(conn, schema, newName, info.getOldColumn().getColumnName(), true);
				r.getActions().add("删除字段" + info.getOldColumn().getColumnName());
				break;
			default:
				break;
			}
		}

		// A null model remark counts as empty, so a remark is written only when the database text
		// differs from it.
		String remarks = tableBean.getRemarks() == null ? "" : tableBean.getRemarks();
		if (!remarks.equals(dbService.getTableRemarks(conn, schema, newName))) {
			dbService.setTableRemarks(conn, schema, newName, remarks);
			r.getActions().add("修改表描述");
		}

		// 索引：新增、修改（删除后重建）、删除模型中已没有的
		Map<String, Index> dbIndexes = dbService.getIndexes(conn, schema, newName);
		Set<String> indexNames = new HashSet<String>();
		for (CreateIndexInfoBean index : tableBean.getIndexes()) {
			// Model names are upper-cased for both the lookup and the kept set, so the lookup
			// finds an index only when dbIndexes is keyed in upper case.
			indexNames.add(index.getName().toUpperCase());
			Index dbIndex = dbIndexes.get(index.getName().toUpperCase());
			if (dbIndex == null) {
				createIndex(conn, dbService, tableBean, index, r);
			} else if (!(index.getFields().equalsIgnoreCase(dbIndex.getFields()) && index.getType().equalsIgnoreCase(dbIndex.getType()))) {
				// An index whose fields or type differ, ignoring case, is dropped and then
				// recreated, but only if the drop succeeded.
				if (dropIndex(conn, dbService, tableBean, dbIndex.getName(), r)) {
					createIndex(conn, dbService, tableBean, index, r);
				}
			}
		}
		// Database indexes with no model index of the same name are dropped; a failed drop is only
		// a prompt.
		for (String name : dbIndexes.keySet()) {
			if (!indexNames.contains(name.toUpperCase())) {
				dropIndex(conn, dbService, tableBean, name, r);
			}
		}

		// Without keepData, rows are cleared after all structural changes, under the new name.
		if (!keepData) {
			dbService.clearTableData(conn, schema, newName);
			r.getActions().add("清空表数据");
		}
	}

	// 备份表数据到 TABLENAME_BACK_(N)，返回备份表名
	private String backupTable(Connection conn, IDBService dbService, String schema, String tableName, ResultInfo r) throws Exception {
		// Picks the first free suffix: if T_BACK_1 exists and T_BACK_2 does not, the backup
		// becomes T_BACK_2.
		int n = 1;
		while (dbService.existTable(conn, schema, tableName + "_BACK_" + n)) {
			n++;
		}
		String backName = tableName + "_BACK_" + n;
		dbService.createTableFromTable(conn, dbService.getSQLTableName(schema, tableName), dbService.getSQLTableName(schema, backName), true, true);
		r.getActions().add("备份表" + tableName + "到" + backName);
		return backName;
	}

	// 索引创建失败只作为警告
	private void createIndex(Connection conn, IDBService dbService, CreateTableInfoBean tableBean, CreateIndexInfoBean index, ResultInfo r) {
		try {
			dbService.createIndex(conn, tableBean.getSchema(), tableBean.getNewTableName(), index.getName(), index.getType(), index.getFields());
			r.getActions().add("创建索引" + index.getName());
		} catch (Exception e) {
			r.getPrompts().add("表" + tableBean.getNewTableName() + "创建索引" + index.getName() + "失败：" + e.getMessage());
		}
	}

	/**
	 * Returns whether the drop worked, so alterTable recreates a changed index only after its old
	 * version is gone; a failure becomes a prompt.
	 */
	private boolean dropIndex(Connection conn, IDBService dbService, CreateTableInfoBean tableBean, String indexName, ResultInfo r) {
		try {
			dbService.dropIndex(conn, tableBean.getSchema(), tableBean.getNewTableName(), indexName);
			r.getActions().add("删除索引" + indexName);
			return true;
		} catch (Exception e) {
			r.getPrompts().add("表" + tableBean.getNewTableName() + "删除索引" + indexName + "失败：" + e.getMessage());
			return false;
		}
	}
}
