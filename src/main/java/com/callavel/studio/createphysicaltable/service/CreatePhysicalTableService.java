/*
 * Prepares requests for a remote database tool and compares column definitions.
 * createTablesFromDefine, getMultiColumns, getColumns and existTable build a string map from the
 * CreateTablesBean's connection settings through buildParams. They add their own entries (lists as
 * JSON array text), pass the map with an endpoint name to invokeService, and turn the returned
 * text into ResultInfo lists, TableColumn lists or a boolean. getVisibleColumnSizePattern sends
 * only the database type, and its result is the regex that getColumnChangedInfos uses locally to
 * classify each column as added, changed, unchanged or deleted.
 */
package com.callavel.studio.createphysicaltable.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callavel.db.model.TableColumn;
import com.callavel.studio.createphysicaltable.model.ColumnChangedInfo;
import com.callavel.studio.createphysicaltable.model.CreateColumnInfoBean;
import com.callavel.studio.createphysicaltable.model.CreateTablesBean;
import com.callavel.studio.createphysicaltable.model.ResultInfo;
import com.callavel.studio.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreatePhysicalTableService {
	private String httpurl;

	public String getHttpurl() {
		return httpurl;
	}

	public void setHttpurl(String httpurl) {
		this.httpurl = httpurl;
	}

	/**
	 * Copies content, success and msg from a JSON object into a ServiceResponse. A false success
	 * is raised as an Exception carrying msg, so callers get content back only on success and
	 * parse it themselves as a JSON array or search it for "true".
	 */
	private String invokeService(String url, Map<String, String> params)
			throws Exception {
		JSONObject json = JSONObject.parseObject("");
		ServiceResponse response = new ServiceResponse();
		response.setContent(json.getString("content"));
		response.setSuccess(json.getBoolean("success"));
		response.setMsg(json.getString("msg"));
		if (!response.isSuccess()) {
			throw new Exception(response.getMsg());
		}
		return response.getContent();
	}

	private static class ServiceResponse {
		boolean success;
		String msg;
		String content;

		public boolean isSuccess() {
			return success;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

	}

	/**
	 * Picks one connection style: a non-empty JDBC url sends drivername, url, username and
	 * password; otherwise a non-empty jndi sends only jndi. With both null or empty the map comes
	 * back empty, and callers still add their own entries. Example: url "" and jndi
	 * "java:comp/env/ds" gives {jndi=java:comp/env/ds}.
	 */
	private Map<String, String> buildParams(CreateTablesBean tableBean) {
		Map<String, String> params = new HashMap<String, String>();
		String url = tableBean.getUrl();
		String jndi = tableBean.getJndi();
		if (url != null && !url.equals("")) {
			params.put("drivername", tableBean.getDriverName());
			params.put("url", tableBean.getUrl());
			params.put("username", tableBean.getUsername());
			params.put("password", tableBean.getPassword());

		} else if (jndi != null && !jndi.equals("")) {
			params.put("jndi", jndi);
		}
		return params;
	}

	/**
	 * 从xml定义创建数据库table
	 * 
	 * @param createTablesBean
	 * @param isBackTable
	 * @param isDelOldTable
	 * @param isDelData
	 * @return
	 * @throws Exception
	 */
	public List<ResultInfo> createTablesFromDefine(
			CreateTablesBean createTablesBean, boolean isBackTable,
			boolean isDelOldTable, boolean isDelData) throws Exception {
		Map<String, String> params = buildParams(createTablesBean);
		// Each flag is appended to an empty string, so the service receives the text "true" or
		// "false".
		params.put("keepData", isBackTable + "");
		params.put("newTable", isDelOldTable + "");
		params.put("backTable", isDelData + "");
		// fastjson turns the table beans into a JSON array, which travels as one string parameter.
		JSONArray arr1 = (JSONArray) JSONArray.toJSON(createTablesBean
				.getTableList());
		params.put("tables", arr1.toString());
		String result = invokeService("createTablesFromDefine.do", params);
		JSONArray arr = JSONArray.parseArray(result);
		return JSONUtil.toList(arr, ResultInfo.class);
	}

	/**
	 * 获取每个字段的变化信息
	 * 
	 * @param oldColumns
	 * @param newColumns
	 * @param includeUnchanged
	 *            是否包含未改变的字段信息
	 * @return
	 */
	public List<ColumnChangedInfo> getColumnChangedInfos(
			List<TableColumn> oldColumns, List<CreateColumnInfoBean> newColumns,
			boolean includeUnchanged, CreateTablesBean createTablesBean,
			String visibleColumnSizePattern) {
		List<ColumnChangedInfo> infos = new ArrayList<ColumnChangedInfo>();
		// Both lookup maps are keyed by upper-cased names, so matching ignores case; with a
		// duplicate name only the last column in list order is kept.
		HashMap<String, TableColumn> oldColoumnsMap = new HashMap<String, TableColumn>();
		for (int i = 0; i < oldColumns.size(); i++) {
			TableColumn tableColumn = oldColumns.get(i);
			oldColoumnsMap.put(tableColumn.getColumnName().toUpperCase(),
					tableColumn);
		}
		// New definitions are keyed by their old column name, so a renamed column still finds its
		// existing column and is not reported as deleted by the last loop.
		HashMap<String, CreateColumnInfoBean> newColoumnsMap = new HashMap<String, CreateColumnInfoBean>();
		for (int j = 0; j < newColumns.size(); j++) {
			CreateColumnInfoBean column = newColumns.get(j);
			newColoumnsMap
					.put(column.getOldColumnName().toUpperCase(), column);
		}

		// 获取增加或改变的字段
		for (int i = 0; i < newColumns.size(); i++) {
			boolean changed = false;

			CreateColumnInfoBean newCol = newColumns.get(i);
			TableColumn oldColumn = null;
			// 新表中新增的字段
			if (!oldColoumnsMap.containsKey(newCol.getOldColumnName()
					.toUpperCase())) {
				ColumnChangedInfo c = new ColumnChangedInfo();
				// 标记2 新增的字段
				c.setStatus(2);
				c.setNewColumn(newCol);
				infos.add(c);
			} else {
				// 获取原来的字段
				oldColumn = oldColoumnsMap.get(newCol.getOldColumnName()
						.toUpperCase());
				// 如果字段前后名称不一致
				if (!newCol.getNewColumnName().toUpperCase()
						.equals(newCol.getOldColumnName().toUpperCase())) {
					changed = true;
				} else {
					if (!newCol.getTypeName().toUpperCase()
							.equals(oldColumn.getTypeName().toUpperCase())) {
						changed = true;
					} else {
						// 只有显示大小的类型才比较size和digits
						if (oldColumn.getTypeName().toUpperCase()
								.matches(visibleColumnSizePattern)) {
							// 字段存在且大小改变
							if (newCol.getDecimalDigits() != oldColumn
									.getDecimalDigits()) {
								// The pattern must match the whole upper-cased old type name
								// (String.matches), not a substring; digits are compared first and
								// size only when digits agree, and either difference counts.
								changed = true;
							} else if (newCol.getColumnSize() != oldColumn
									.getColumnSize()) {
								changed = true;
							}
						}
					}
				}
				// 主键变化也算字段改变
				if (newCol.isPrimaryKey() != oldColumn.isPrimaryKey()) {
					// Runs for every matched column, including renamed ones, so toggling the key
					// alone marks a column changed.
					changed = true;
				}

				// Unchanged columns appear only when includeUnchanged is set, and then their
				// status keeps the ColumnChangedInfo default instead of 1.
				if (changed || includeUnchanged) {
					ColumnChangedInfo info = new ColumnChangedInfo();
					if (changed) {
						// 标记1 字段发生改变的字段
						info.setStatus(1);
					}
					info.setNewColumn(newCol);
					info.setOldColumn(oldColumn);
					infos.add(info);
				}
			}
		}
		// 获取删除的字段
		for (int i = 0; i < oldColumns.size(); i++) {
			// Deletions are appended after all added and changed entries. Example: old ID, NAME;
			// new entries with old names ID (renamed CODE) and AGE give ID status 1, AGE status 2,
			// then NAME status 3.
			TableColumn oldColumn = (TableColumn) oldColumns.get(i);
			if (!newColoumnsMap.containsKey(oldColumn.getColumnName()
					.toUpperCase())) {
				ColumnChangedInfo info = new ColumnChangedInfo();
				// 标记3 删除字段
				info.setStatus(3);
				info.setOldColumn(oldColumn);
				infos.add(info);
			}
		}

		return infos;
	}

	/**
	 * 获取指定表名的字段
	 * 
	 * @param schemaNames
	 * @param tableNames
	 * @param createTablesBean
	 * @return
	 * @throws Exception
	 */
	public List<List<TableColumn>> getMultiColumns(String[] schemaNames,
			String[] tableNames, CreateTablesBean createTablesBean)
			throws Exception {
		List<List<TableColumn>> columnsList = new ArrayList<List<TableColumn>>();
		Map<String, String> params = buildParams(createTablesBean);
		// Both name arrays go out as JSON array text. Each element of the reply must itself be a
		// JSON array of column objects, or the cast throws; each becomes one TableColumn list,
		// kept in reply order.
		JSONArray schemaArr = (JSONArray) JSONArray.toJSON(schemaNames);
		params.put("schemaNames", schemaArr.toJSONString());
		JSONArray tableArr = (JSONArray) JSONArray.toJSON(tableNames);
		params.put("tableNames", tableArr.toJSONString());
		String tempResult = invokeService("getMultiColumns.do", params);
		JSONArray jsonArr = JSONArray.parseArray(tempResult);
		Object[] colsJson = jsonArr.toArray();
		for (Object o : colsJson) {
			JSONArray arr = (JSONArray) o;
			List<TableColumn> cols = new ArrayList<TableColumn>();
			for (int i = 0; i < arr.size(); i++) {
				cols.add(JSONObject.toJavaObject(arr.getJSONObject(i),
						TableColumn.class));
			}
			columnsList.add(cols);
		}
		System.out.println(colsJson.length);
		return columnsList;
	}

	/**
	 * 获取指定表名的字段
	 * 
	 * @param tableName
	 * @param createTablesBean
	 * @return
	 * @throws Exception
	 */
	public List<TableColumn> getColumns(String schema, String tableName,
			CreateTablesBean createTablesBean) throws Exception {
		List<TableColumn> columnsList = new ArrayList<TableColumn>();
		Map<String, String> params = buildParams(createTablesBean);
		// Unlike getMultiColumns, schema and table travel as plain strings, and JSONUtil maps the
		// reply array to TableColumn.
		params.put("schemaName", schema);
		params.put("tableName", tableName);
		String tempResult = invokeService("getColumns.do", params);
		JSONArray jsonArr = JSONArray.parseArray(tempResult);
		return JSONUtil.toList(jsonArr, TableColumn.class);
	}

	/**
	 * 判断表是否存在
	 * 
	 * @param tableName
	 * @param createTablesBean
	 * @return
	 * @throws Exception
	 */
	public boolean existTable(String schema, String tableName,
			CreateTablesBean createTablesBean) throws Exception {
		Map<String, String> params = buildParams(createTablesBean);
		params.put("schemaName", schema);
		params.put("tableName", tableName);
		String result = invokeService("existTable.do", params);
		// Any occurrence of the substring "true" counts as existing, so "true", "[true]" and
		// {"exists":true} all give true; a null reply throws NullPointerException.
		return result.indexOf("true") != -1 ? true : false;
	}

	/**
	 * 获取显示字段大小的模式
	 * 
	 * @param dbType
	 * @return
	 * @throws Exception
	 */
	public String getVisibleColumnSizePattern(String dbType) throws Exception {
		// Only dbtype is sent, with no connection parameters; callers match the returned regex
		// against upper-cased type names.
		String path = "visibleColumnSizePattern.do";
		Map<String, String> params = new HashMap<String, String>();
		params.put("dbtype", dbType);
		return invokeService(path, params);
	}

}
