/*
 * Converts between table-definition XML, model beans and display rows, all through static methods
 * with no shared state. getCreateTableInfoBeanFromXML parses the XML and lets non-null flagParams
 * override connection attributes. If the database type is still missing, it resolves it from a
 * JNDI data source with resolveDbType, then maps each column's type name through the per-database
 * table from loadDbTypeMapping. The other converters turn edited column beans into TableColumn and
 * TablePKColumn objects or into ColumnDisp rows, rendering types and old->new differences through
 * formatColumnType and getChangeDisp with a visible-size regex.
 */
package com.callavel.studio.createphysicaltable.util;

import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;
import com.callavel.studio.createphysicaltable.model.ColumnChangedInfo;
import com.callavel.studio.createphysicaltable.model.ColumnDisp;
import com.callavel.studio.createphysicaltable.model.CreateColumnInfoBean;
import com.callavel.studio.createphysicaltable.model.CreateIndexInfoBean;
import com.callavel.studio.createphysicaltable.model.CreateTableInfoBean;
import com.callavel.studio.createphysicaltable.model.CreateTablesBean;
import com.callavel.studio.preference.config.DatasourceModel;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class BeanUtil {
	/**
	 * Builds database name → (x5type → dbtype) from dbtype-mapping.xml under the studio config
	 * base path. Only the first mapping-list of each database element is read, and a database
	 * without one gets no entry. A repeated database name or x5type replaces the earlier value,
	 * and read or parse errors reach the caller.
	 */
	private static HashMap<String, HashMap<String, String>> loadDbTypeMapping(
			String url) throws Exception {
		HashMap<String, HashMap<String, String>> dbTypeMaps = new HashMap<String, HashMap<String, String>>();
		try {
			String path = StudioConfig.getStudioConfigBasePath()
					+ "/dbtype-mapping.xml";
			Document document = FileHelper.getXmlDocument(path);
			Element root = document.getRootElement();
			Iterator<Element> it = root.elementIterator("database");
			while (it.hasNext()) {
				Element dataBase = it.next();
				Iterator<Element> it2 = dataBase.elementIterator("mapping-list");
				if (it2.hasNext()) {
					Element mappingList = it2.next();
					HashMap<String, String> dbTypeMap = new HashMap<String, String>();
					dbTypeMaps.put(dataBase.attributeValue("name"), dbTypeMap);
					for (Element mapping : (List<Element>) mappingList.elements()) {
						dbTypeMap.put(mapping.attributeValue("x5type"),
								mapping.attributeValue("dbtype"));
					}
				}

			}
		} catch (Exception e) {
			throw e;
		}
		return dbTypeMaps;

	}

	/**
	 * Copies the new column name; primary-key membership is not set here and comes from
	 * convertToTablePKColumns instead.
	 */
	public static TableColumn convertToTableColumn(CreateColumnInfoBean bean) {
		TableColumn col = new TableColumn();
		col.setColumnName(bean.getNewColumnName());
		col.setColumnSize(bean.getColumnSize());
		col.setDecimalDigits(bean.getDecimalDigits());
		col.setTypeName(bean.getTypeName());
		col.setNotNull(bean.isNotNull());
		col.setUniqueKey(bean.isUnique());
		col.setUniqueConstraintName(bean.getUniqueConstraintName());
		col.setRemarks(bean.getRemarks());
		return col;
	}

	/**
	 * Keeps definition order and names each key column by its old column name, not the new one.
	 */
	public static List<TablePKColumn> convertToTablePKColumns(
			List<CreateColumnInfoBean> columns) {
		List<TablePKColumn> pkColumns = new ArrayList<TablePKColumn>();
		for (CreateColumnInfoBean colBean : columns) {
			if (colBean.isPrimaryKey()) {
				TablePKColumn pkColumn = new TablePKColumn();
				pkColumn.setColumnName(colBean.getOldColumnName());
				pkColumns.add(pkColumn);
			}
		}
		return pkColumns;
	}

	@SuppressWarnings("rawtypes")
	public static CreateTablesBean getCreateTableInfoBeanFromXML(String xml,
			Map<String, String> flagParams) throws Exception {
		CreateTablesBean createTablesBean = new CreateTablesBean();

		// 禁止解析外部实体
		SAXReader reader = new SAXReader();
		// External general and parameter entities and external DTD loading are switched off before
		// the in-memory xml string is read.
		reader.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature(
				"http://xml.org/sax/features/external-parameter-entities",
				false);
		reader.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
		Document doc = reader.read(new StringReader(xml));
		Element root = doc.getRootElement();

		createTablesBean.setUrl(root.attributeValue("url"));
		createTablesBean.setUsername(root.attributeValue("username"));
		createTablesBean.setPassword(root.attributeValue("password"));
		createTablesBean.setDriverName(root.attributeValue("drivername"));
		// A dbtype of "UNKNOWN" leaves the type null so it can be resolved from the data source
		// further down.
		if (!"UNKNOWN".equals(root.attributeValue("dbtype"))) {
			createTablesBean.setDbType(root.attributeValue("dbtype"));
		}
		createTablesBean.setHttpurl(root.attributeValue("httpurl"));
		createTablesBean.setJndi(root.attributeValue("jndi"));
		// Each non-null flagParams value replaces the root attribute value read above; an empty
		// string still overrides.
		if (flagParams.get("url") != null) {
			createTablesBean.setUrl(flagParams.get("url"));
		}
		if (flagParams.get("username") != null) {
			createTablesBean.setUsername(flagParams.get("username"));
		}
		if (flagParams.get("password") != null) {
			createTablesBean.setPassword(flagParams.get("password"));
		}
		if (flagParams.get("drivername") != null) {
			createTablesBean.setDriverName(flagParams.get("drivername"));
		}
		if (flagParams.get("dbtype") != null) {
			createTablesBean.setDbType(flagParams.get("dbtype"));
		}
		if (flagParams.get("httpurl") != null) {
			createTablesBean.setHttpurl(flagParams.get("httpurl"));
		}
		if (flagParams.get("jndi") != null) {
			createTablesBean.setJndi(flagParams.get("jndi"));
		}

		// Without a known type the bean needs a url or a jndi, or an Exception is thrown. Only the
		// jndi path resolves a type here; with a url the type stays null and the lookup below
		// falls back. params1 is stored either way, including the dsName that resolveDbType adds
		// to it.
		if (createTablesBean.getDbType() == null) {
			Map<String, String> params1 = new HashMap<String, String>();
			String url = createTablesBean.getUrl();
			String jndi = createTablesBean.getJndi();
			if (url != null && !url.equals("")) {
				params1.put("username", createTablesBean.getUsername());
				params1.put("url", createTablesBean.getUrl());
				params1.put("password", createTablesBean.getPassword());
				params1.put("drivername", createTablesBean.getDriverName());
			} else if (jndi != null && !jndi.equals("")) {
				params1.put("jndi", jndi);
			} else {
				throw new Exception("请检查模块的数据源设置！");
			}
			if (params1.containsKey("jndi")) {
				createTablesBean.setDbType(resolveDbType(params1));
			}
			createTablesBean.setParams(params1);
		}
		Iterator<Element> tableNodes = root.elementIterator("table");

		HashMap<String, HashMap<String, String>> dbTypeMaps = loadDbTypeMapping(createTablesBean
				.getHttpurl());
		// The resolved type's mapping is used first, then the "UNKONWN" entry; if neither exists,
		// column type names stay unset.
		HashMap<String, String> dbTypeMap = dbTypeMaps.get(createTablesBean
				.getDbType());
		if (dbTypeMap == null) {
			dbTypeMap = dbTypeMaps.get("UNKONWN");
		}
		while (tableNodes.hasNext()) {
			CreateTableInfoBean tableInfoBean = new CreateTableInfoBean();
			createTablesBean.addTable(tableInfoBean);

			Element tableNode = tableNodes.next();
			// Attribute names are read exactly as spelled, such as newTabelName and newColumName;
			// a missing attribute yields null.
			tableInfoBean.setNewTableName(tableNode
					.attributeValue("newTabelName"));
			tableInfoBean
					.setOldTablename(tableNode.attributeValue("oldTableName"));
			tableInfoBean.setSchema(tableNode.attributeValue("schema"));
			tableInfoBean.setRemarks(tableNode.attributeValue("remarks"));

			Iterator<Element> columnNodes = tableNode.elementIterator("column");
			while (columnNodes.hasNext()) {
				Element columnNode = columnNodes.next();
				CreateColumnInfoBean columnInfoBean = new CreateColumnInfoBean();
				tableInfoBean.addColumn(columnInfoBean);
				columnInfoBean.setOldColumnName(columnNode
						.attributeValue("oldColumnName"));
				columnInfoBean.setNewColumnName(columnNode
						.attributeValue("newColumName"));
				columnInfoBean.setRemarks(columnNode.attributeValue("remarks"));
				if (dbTypeMap != null)
					columnInfoBean.setTypeName(dbTypeMap.get(columnNode
							.attributeValue("typeName")));
				// A missing or non-numeric size or digits value throws NumberFormatException,
				// which is swallowed, so the bean keeps whatever value it had.
				try {
					columnInfoBean.setColumnSize(Integer.parseInt(columnNode
							.attributeValue("columnSize")));
				} catch (Exception e) {
				}
				try {
					columnInfoBean.setDecimalDigits(Integer
							.parseInt(columnNode
									.attributeValue("decimalDigits")));
				} catch (Exception e) {
				}
				try {
					columnInfoBean.setNotNull(Boolean.parseBoolean(columnNode
							.attributeValue("notNull")));
				} catch (Exception e) {
				}
				// unique must be exactly "true" (case-sensitive), while notNull and isPrimaryKey
				// use Boolean.parseBoolean, which accepts any case of "true" and treats null as
				// false.
				String unique = columnNode.attributeValue("unique");
				columnInfoBean.setUnique("true".equals(unique));
				columnInfoBean.setPrimaryKey(Boolean.parseBoolean(columnNode
						.attributeValue("isPrimaryKey")));
			}
			// Index attributes are copied as text; fields is not split here.
			Iterator<Element> indexNodes = tableNode.elementIterator("index");
			while (indexNodes.hasNext()) {
				Element indexNode = indexNodes.next();
				CreateIndexInfoBean index = new CreateIndexInfoBean();
				tableInfoBean.addIndex(index);
				index.setName(indexNode.attributeValue("name"));
				index.setType(indexNode.attributeValue("type"));
				index.setFields(indexNode.attributeValue("fields"));
			}
		}
		return createTablesBean;
	}

	public static void fixValue(CreateColumnInfoBean columnInfoBean) {
	}

	public static void main(String[] args) throws Exception {
		getCreateTableInfoBeanFromXML("", new HashMap<String, String>());
	}

	/**
	 * A null type becomes "". Size is appended only when the upper-cased type fully matches the
	 * pattern and size is positive, and digits only when positive. Example: NUMBER, 10, 2 gives
	 * NUMBER(10,2); VARCHAR with size 0 stays VARCHAR. Flags become "true" or "".
	 */
	public static ColumnDisp convertToColumnDispFromCrateColumnInfoBean(
			CreateColumnInfoBean createColumnInfoBean,
			String visibleColumnSizePattern) {
		ColumnDisp d = new ColumnDisp();
		d.setColumnName(createColumnInfoBean.getNewColumnName());
		String type = createColumnInfoBean.getTypeName() == null ? ""
				: createColumnInfoBean.getTypeName();
		System.out.println(createColumnInfoBean.getOldColumnName());

		if (type.toUpperCase()
				.matches(visibleColumnSizePattern)
				&& createColumnInfoBean.getColumnSize() > 0) {
			String typeM = type + "(" + createColumnInfoBean.getColumnSize();
			if (createColumnInfoBean.getDecimalDigits() > 0) {
				typeM += ("," + createColumnInfoBean.getDecimalDigits());
			}
			typeM += ")";
			type = typeM;
		}
		d.setType(type.toUpperCase());
		d.setIsPrimaryKey(createColumnInfoBean.isPrimaryKey() ? "true" : "");
		d.setNotNull(createColumnInfoBean.isNotNull() ? "true" : "");
		d.setUnique(createColumnInfoBean.isUnique() ? "true" : "");
		return d;
	}

	/**
	 * Picks the branch by which side is present: both for changed or unchanged columns, only the
	 * old for deleted, only the new for added. With neither, only the status is set.
	 */
	public static ColumnDisp convertToColumnDispFromColumnChangeInfo(
			ColumnChangedInfo info, String visibleColumnSizePattern) {
		ColumnDisp d = new ColumnDisp();
		d.setStatus(info.getStatus());
		TableColumn oldColumn = info.getOldColumn();
		CreateColumnInfoBean newColumn = info.getNewColumn();
		if (oldColumn != null && newColumn != null) {
			// 字段改变、保持不变
			String columnName = newColumn.getNewColumnName();
			d.setColumnName(getChangeDisp(newColumn.getOldColumnName(),
					columnName));
			String oldColumnType = formatColumnType(oldColumn.getTypeName(),
					oldColumn.getColumnSize(), oldColumn.getDecimalDigits(),
					visibleColumnSizePattern);
			String newColumnType = formatColumnType(newColumn.getTypeName(),
					newColumn.getColumnSize(), newColumn.getDecimalDigits(),
					visibleColumnSizePattern);
			d.setType(getChangeDisp(oldColumnType, newColumnType).toUpperCase());
			// The key shows "false->true" or "true->false" on change, "true" when kept, and stays
			// unset when both are false.
			boolean oldP = oldColumn.isPrimaryKey();
			boolean newP = newColumn.isPrimaryKey();
			if (oldP != newP) {
				d.setIsPrimaryKey(oldP + "->" + newP);
			} else if (newP) {
				d.setIsPrimaryKey(newP + "");
			}
			// Not-null is shown only when the new column is not a key, using the same old->new,
			// "true" or unset rule as unique below.
			if (!newP) {
				boolean oldN = oldColumn.isNotNull();
				boolean newN = newColumn.isNotNull();
				if (oldN != newN) {
					d.setNotNull(oldN + "->" + newN);
				} else if (newN) {
					d.setNotNull(newN + "");
				}
			}
			boolean oldU = oldColumn.isUniqueKey();
			boolean newU = newColumn.isUnique();
			if (oldU != newU) {
				d.setUnique(oldU + "->" + newU);
			} else if (newU) {
				d.setUnique(newU + "");
			}
		} else if (oldColumn != null && newColumn == null) {
			// 字段删除
			d.setColumnName(oldColumn.getColumnName());
			String oldColumnType = formatColumnType(oldColumn.getTypeName(),
					oldColumn.getColumnSize(), oldColumn.getDecimalDigits(),
					visibleColumnSizePattern);
			d.setType(oldColumnType);
			d.setIsPrimaryKey(oldColumn.isPrimaryKey() + "");
		} else if (oldColumn == null && newColumn != null) {
			// 字段新增
			d.setColumnName(newColumn.getNewColumnName());
			String newColumnType = formatColumnType(newColumn.getTypeName(),
					newColumn.getColumnSize(), newColumn.getDecimalDigits(),
					visibleColumnSizePattern);
			d.setType(newColumnType);
			d.setIsPrimaryKey(newColumn.isPrimaryKey() + "");
		}
		return d;
	}

	/**
	 * typeName must be non-null. NUMBER with size 22 and 0 digits shows as INTEGER; other types
	 * gain (size[,digits]) when they match the pattern and size is positive. Example: NUMBER, 22,
	 * 2 gives NUMBER(22,2) if NUMBER matches.
	 */
	private static String formatColumnType(String typeName, int columnSize,
			int decimalDigits, String pattern) {
		if (typeName.toUpperCase().equals("NUMBER") && columnSize == 22
				&& decimalDigits == 0) {
			return "INTEGER";
		} else {
			String result = typeName;
			if (typeName.toUpperCase().matches(pattern) && columnSize > 0) {
				String typeM = result + "(" + columnSize;
				if (decimalDigits > 0) {
					typeM += ("," + decimalDigits);
				}
				typeM += ")";
				result = typeM;
			}
			return result;
		}
	}

	/**
	 * Compares the trimmed, upper-cased texts but returns the original oldStr when they are equal.
	 * Example: "char" and "CHAR " give "char"; "A" and "B" give "A->B". Null arguments throw.
	 */
	public static String getChangeDisp(String oldStr, String newStr) {
		if (oldStr.trim().toUpperCase().equals(newStr.trim().toUpperCase())) {
			return oldStr;
		} else {
			return oldStr + "->" + newStr;
		}
	}

	/**
	 * 解析JNDI对应的数据库类型
	 * 
	 * @param params
	 * @return
	 * @throws Exception
	 */
	private static String resolveDbType(Map<String, String> params)
			throws Exception {
		// The data source name is the text after the last '/', so java:comp/env/ds1 gives ds1,
		// which is also written into params as dsName. The type is matched case-insensitively by
		// substring in order oracle, sqlserver or sql server, sybase, db2, mysql, and the first
		// hit wins. An unknown data source, an unmatched type or a jndi without '/' throws.
		String jndi = params.get("jndi");
		int lastIndex = jndi.lastIndexOf("/");
		if (lastIndex != -1) {
			String dsName = jndi.substring(lastIndex + 1);
			DatasourceModel model = new DatasourceModel();
			params.put("dsName", dsName);
			String dsType = model.getDsTypeByDsName(dsName);
			if (dsType == null) {
				throw new Exception("数据源" + dsName + "不存在");
			} else {
				if (dsType.toLowerCase().indexOf("oracle") != -1) {
					return "ORACLE";
				} else if (dsType.toLowerCase().indexOf("sqlserver") != -1
						|| dsType.toLowerCase().indexOf("sql server") != -1) {
					return "MS-SQLSERVER";
				} else if (dsType.toLowerCase().indexOf("sybase") != -1) {
					return "SYBASE";
				} else if (dsType.toLowerCase().contains("db2")) {
					return "DB2";
				} else if (dsType.toLowerCase().contains("mysql")) {
					return "MYSQL";
				}
				 else {
					throw new Exception("不支持的数据库类型！");
				}
			}

		} else {
			throw new Exception("JNDI书写格式错误！");
		}
	}

}
