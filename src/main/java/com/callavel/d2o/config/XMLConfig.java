/*
 * Reads a dom4j XML configuration into the lookup structures the Config interface exposes: a
 * database connection, a name converter, a type converter, inverse relation pairs, derived
 * concepts and per-table mapping settings. Each static parse entry point builds an empty instance
 * and fills it section by section from the root's child elements. The database section is required
 * and checked first. Every later section is optional and only adds to shared maps keyed by name,
 * so a repeated key keeps the last definition.
 */
package com.callavel.d2o.config;

import com.callavel.d2o.Config;
import com.callavel.d2o.DatabaseConfig;
import com.callavel.d2o.NameConverter;
import com.callavel.d2o.SimpleDatabaseConfig;
import com.callavel.d2o.TypeConverter;
import com.callavel.d2o.mapping.DerivateMapping;
import com.callavel.studio.util.EnDecipher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 该类用于封装使用xml的方式进行的配置
 * */
public class XMLConfig implements Config {
	/**
	 * 数据库连接配置
	 * */
	private DatabaseConfig databaseConfig;

	/**
	 * 数据库名到本体概念名的映射器
	 * */
	private NameConverter nameConverter;
	/**
	 * 数据库类型到本体类型的映射器
	 * */
	private TypeConverter typeConverter;
	/**
	 * 逆关系映射
	 * */
	private Map<String, String> inverse = new LinkedHashMap<String, String>();

	/**
	 * 推导关系所在的表
	 * */
	private Map<String, DerivateMapping> derivates = new LinkedHashMap<String, DerivateMapping>();

	/**包含关系配置信息
	 */
	private Map<String, TableConfigure> configures = new LinkedHashMap<String, TableConfigure>();

	/** 从file创建配置对象
	 * @throws DocumentException */
	public static XMLConfig parse(File file) throws DocumentException {
		// SAXReader loads and parses the whole file. Any I/O or syntax error surfaces as
		// DocumentException before any configuration object exists.
		SAXReader reader = new SAXReader();
		Document document = reader.read(file);
		Element e = document.getRootElement();
		XMLConfig c = new XMLConfig();
		// The database step runs first because it throws when the database element is missing,
		// which aborts the parse before the other sections are read.
		c.parseDatabase(e.element("database"), e.element("ignore"));
		c.parseDerivate(e.element("derivate"));
		c.parseInverse(e.element("inverse"));
		c.parseNameConverter(e.element("nameConverter"));
		c.parseDatatype(e.element("datatype"));
		
		// Mapping is parsed last; its table entries depend only on their own elements, not on the
		// sections above.
		c.parseMapping(e.element("mapping"));
		return c;
	}

	/** 从xml字符串解析配置对象
	 * @throws DocumentException */
	public static XMLConfig parse(String xml) throws DocumentException {
		// Same section order as the file variant, but the text is parsed in memory; a malformed
		// string throws DocumentException.
		Document document = DocumentHelper.parseText(xml);
		Element e = document.getRootElement();
		document = DocumentHelper.parseText(xml);
		XMLConfig c = new XMLConfig();
		c.parseDatabase(e.element("database"), e.element("ignore"));
		
		c.parseDerivate(e.element("derivate"));
		c.parseInverse(e.element("inverse"));
		c.parseNameConverter(e.element("nameConverter"));
		c.parseDatatype(e.element("datatype"));

		c.parseMapping(e.element("mapping"));
		return c;
	}

	/** 根据造成的配置文件的内容构造xml对象，保证是在解析之前进行构造 **/
	public void build(XMLConfig xc, Element e) {
		// The ignore list is applied to this instance's current database config, and only when it
		// is a SimpleDatabaseConfig. The other sections are parsed into the given xc, so this and
		// xc may be different objects.
		List<String> tableNames = parseTableNames(e.element("ignore"));
		if (this.databaseConfig instanceof SimpleDatabaseConfig)
			((SimpleDatabaseConfig) this.databaseConfig)
					.setIgnoreTables(tableNames);
		xc.parseDerivate(e.element("derivate"));
		xc.parseInverse(e.element("inverse"));
		xc.parseNameConverter(e.element("nameConverter"));
		xc.parseDatatype(e.element("datatype"));
		xc.parseMapping(e.element("mapping"));
	}

	/** 从Xml解析数据库配置 **/
	public DatabaseConfig buildDatabaseConfig(Element e) {
		// 解析数据库配置
		if (e == null) {
			// Unlike the other sections, a missing database element is fatal rather than
			// defaulted.
			throw new RuntimeException("Can't find database config.");
		}
		// 得到全部需要查找的表类型
		Element ty = e.element("types");
		List<String> typeNames = new ArrayList<String>();
		if (ty != null) {
			@SuppressWarnings("rawtypes")
			Iterator i = ty.elementIterator("type");
			while (i.hasNext()) {
				Element type = (Element) i.next();
				String tn = type.getTextTrim();
				if (tn != null) {
					// Type names are upper-cased, so a type written as "table" or "view" is stored
					// as TABLE or VIEW.
					typeNames.add(tn.toUpperCase());
				}
			}
		}

		// 连接参数
		String driver = e.elementText("driver");
		String url = e.elementText("url");
		String user = e.elementText("user");
		String password = e.elementText("password");
		// The password text goes through EnDecipher.decipher before use; the stored value is
		// whatever that call returns.
		password = EnDecipher.decipher(password);
		
		String schema = e.elementText("schema");
		// When the driver class name contains "oracle" in any case, the schema is upper-cased and
		// the catalog is dropped to null. Other drivers keep both as written.
		schema = driver.toLowerCase().contains("oracle") ? schema
				.toUpperCase() : schema;

		String catalog = e.elementText("catalog");
		catalog = driver.toLowerCase().contains("oracle") ? null : catalog;
		// 创造配置对象
		String types[] = typeNames.size() > 0 ? typeNames.toArray(new String[typeNames.size()])
				: new String[]{"TABLE"};
		// With no type elements, types defaults to the single entry TABLE, so only plain tables
		// are selected.
		SimpleDatabaseConfig config = new SimpleDatabaseConfig(driver, url,
				user, password, schema, catalog, types);
		// Each required value is checked after construction and a null fails with the same
		// message. The catalog is not checked, so it may be absent.
		if (config.getDriver() == null)
			throw new RuntimeException("Invalid database config.");
		if (config.getSchema() == null)
			throw new RuntimeException("Invalid database config.");
		if (config.getUrl() == null)
			throw new RuntimeException("Invalid database config.");
		if (config.getUser() == null)
			throw new RuntimeException("Invalid database config.");
		if (config.getPwd() == null)
			throw new RuntimeException("Invalid database config.");
		// 直接设置当前对象的databaseConfig
		this.databaseConfig = config;
		return config;
	}

	/**
	 * Collects the trimmed text of each table child of the ignore element. A missing element gives
	 * an empty list, which means no table is ignored.
	 */
	private List<String> parseTableNames(Element e) {
		List<String> tableNames = new ArrayList<String>();
		if (e != null) {
			@SuppressWarnings("rawtypes")
			Iterator i = e.elementIterator("table");
			while (i.hasNext()) {
				Element table = (Element) i.next();
				// getTextTrim returns the text with its surrounding whitespace removed.
				String tn = table.getTextTrim();
				if (tn != null)
					tableNames.add(tn);
			}
		}
		return tableNames;
	}

	/** 从Xml解析数据库配置 **/
	private DatabaseConfig parseDatabase(Element e, Element i) {
		// 解析数据库配置
		if (e == null) {
			// A missing database element stops the whole parse, because both parse methods call
			// this step first.
			throw new RuntimeException("Can't find database config.");
		}
		// 解析忽略表
		// 如果忽略表的配置为空，那么表示不需要忽略任何表
		List<String> tableNames = new ArrayList<String>();
		// The ignore element is a sibling of database under the root, not a child of it.
		if (i != null) {
			@SuppressWarnings("rawtypes")
			Iterator it = i.elementIterator("table");
			while (it.hasNext()) {
				Element table = (Element) it.next();
				String tn = table.getTextTrim();
				if (tn != null)
					tableNames.add(tn);
			}
		}

		// 得到全部需要查找的表类型
		Element ty = e.element("types");
		final List<String> typeNames = new ArrayList<String>();
		if (ty != null) {
			@SuppressWarnings("rawtypes")
			Iterator it = ty.elementIterator("type");
			while (it.hasNext()) {
				Element type = (Element) it.next();
				String tn = type.getTextTrim();
				if (tn != null) {
					typeNames.add(tn.toUpperCase());
				}
			}
		}

		// 连接参数
		final Element database = e;
		final List<String> ignoreList = tableNames;
		// 创造配置对象
		DatabaseConfig config = new DatabaseConfig() {
			// These fields are read from the element once, when the anonymous object is created,
			// so later edits to the DOM do not change the config.
			String driver = database.elementText("driver");
			String url = database.elementText("url");
			String user = database.elementText("user");
			String password = EnDecipher.decipher(database.elementText("password"));
			String pwd = password;
			String schema = database.elementText("schema");
			String catalog = database.elementText("catalog");

			// Same defaulting as in buildDatabaseConfig: an empty type list becomes a single
			// TABLE.
			private String[] types = typeNames.size() > 0 ? typeNames
					.toArray(new String[typeNames.size()])
					: new String[]{"TABLE"};

			List<String> ignoreTables = ignoreList;

			@Override
			public String getCatalog() {
				// The Oracle rule is applied on every call rather than stored, so the raw catalog
				// field keeps its original text.
				return driver.toLowerCase().contains("oracle") ? null
						: catalog;
			}

			@Override
			public String getDriver() {
				return driver;
			}

			@Override
			public Collection<String> getIgnoreTables() {
				return ignoreTables;
			}

			@Override
			public String getPwd() {
				return pwd;
			}

			@Override
			public String getSchema() {
				// For Oracle drivers the schema is upper-cased each time it is read; for example,
				// a schema written as "scott" is returned as "SCOTT".
				return driver.toLowerCase().contains("oracle") ? schema
						.toUpperCase() : schema;
			}

			@Override
			public String[] getTypes() {
				return types;
			}

			@Override
			public String getUrl() {
				return url;
			}

			@Override
			public String getUser() {
				return user;
			}
		};

		// The checks call the getters, so getSchema already applies the Oracle rule here. The
		// catalog is optional.
		if (config.getDriver() == null)
			throw new RuntimeException("Invalid database config.");
		if (config.getSchema() == null)
			throw new RuntimeException("Invalid database config.");
		if (config.getUrl() == null)
			throw new RuntimeException("Invalid database config.");
		if (config.getUser() == null)
			throw new RuntimeException("Invalid database config.");
		if (config.getPwd() == null)
			throw new RuntimeException("Invalid database config.");
		this.databaseConfig = config;
		return config;

	}

	/** 从Xml解析nameConverter **/
	private void parseNameConverter(Element e) {
		// A missing element falls back to DefaultNameConverter, but only if no converter was set
		// before. A converter set earlier on this instance is kept.
		if (e == null || !"nameConverter".equals(e.getName())) {
			if (nameConverter == null)
				nameConverter = new DefaultNameConverter();
			return;
		}

		String className = e.getTextTrim();
		if (className != null) {
			// 创建对象
			try {
				// The class is loaded by its fully qualified name and built with its no-argument
				// constructor. An object that is not a NameConverter is dropped without notice.
				Object o = (Object) Class.forName(className).newInstance();
				if (o != null && (o instanceof NameConverter))
					nameConverter = (NameConverter) o;
			} catch (Exception e2) {
				// Load or construction failures only print a warning. The code then falls through
				// to the default converter below.
				System.out.println("warning: Can't init class " + className);
			}
		}
		if (nameConverter == null)
			nameConverter = new DefaultNameConverter();
	}

	/** 从Xml解析datatype **/
	private void parseDatatype(Element e) {
		// Without a datatype element the type converter is left as it was, which is null on a
		// freshly parsed instance.
		if (e == null || !"datatype".equals(e.getName())) {
			return;
		}

		final Map<String, String> map = new HashMap<String, String>();

		@SuppressWarnings("rawtypes")
		Iterator i = e.elementIterator("type");

		while (i.hasNext()) {
			Element type = (Element) i.next();
			String sql = type.attributeValue("name");
			String ontology = type.getTextTrim();
			if (sql != null && ontology != null) {
				// Entries lacking either the name attribute or the text are skipped, and a
				// repeated SQL name replaces the earlier mapping.
				map.put(sql, ontology);
			}
		}
		this.typeConverter = new TypeConverter() {
			Map<String, String> types = map;

			@Override
			public String SqlToOntology(String sqlType) {
				// Lookup uses the exact key, so the case must match the name attribute. An unknown
				// type yields null.
				return types.get(sqlType);
			}
		};
	}

	/** 从Xml解析inverse关系映射 **/
	private void parseInverse(Element e) {
		if (e == null || !"inverse".equals(e.getName())) {
			return;
		}

		@SuppressWarnings("rawtypes")
		Iterator i = e.elementIterator("relation");
		while (i.hasNext()) {
			Element relation = (Element) i.next();
			String rel = relation.attributeValue("name");
			String inv = relation.getTextTrim();
			if (rel != null && inv != null) {
				// Both directions are stored. For example, relation name="a" with text "b" puts
				// a→b and b→a, so getInverse answers for either side. A later pair that reuses a
				// name overwrites its earlier partner.
				inverse.put(rel, inv);
				inverse.put(inv, rel);
			}
		}
	}

	/** 从Xml解析derivate关系映射,只解析了一层关系的推导 **/
	private void parseDerivate(Element e) {
		// Only direct concept children of derivate are read, each giving one concept derived from
		// a single parent.
		if (e == null || !"derivate".equals(e.getName())) {
			return;
		}

		@SuppressWarnings("rawtypes")
		Iterator i = e.elementIterator("concept");
		while (i.hasNext()) {
			Element concept = (Element) i.next();
			DerivateMapping m = new DerivateMapping();
			m.setConcept(concept.attributeValue("name"));
			m.setParent(concept.elementText("fromConcept"));
			m.setCondition(concept.elementText("condition"));
			// A concept without a name or fromConcept is skipped. The condition may be null, and a
			// repeated concept name replaces the earlier mapping.
			if (m.getConcept() != null && m.getParent() != null)
				derivates.put(m.getConcept(), m);
		}
	}

	/** 从Xml解析mapping表映射配置 **/
	private void parseMapping(Element pe) {
		if (pe == null || !"mapping".equals(pe.getName())) {
			return;
		}

		// All four kinds share one map keyed by table name. A table listed in several kinds keeps
		// the settings parsed last, in this order, while its LinkedHashMap position stays that of
		// its first appearance.
		parseRelationTables(pe);
		parseOneToOne(pe);
		parseOneToMany(pe);
		parseManyToOne(pe);
	}

	/**
	 * 将产生关系的表映射为关系
	 * 
	 * @param pe
	 */
	private void parseRelationTables(Element pe) {
		for (@SuppressWarnings("rawtypes")
		Iterator i = pe.elementIterator("relationTable"); i.hasNext();) {
			Element e = (Element) i.next();
			TableConfigure config = parseTable(e);
			// Relation tables map whole rows to relations, so they are never master tables and
			// carry no concept.
			config.setMappingCatalog(TableMappingCatalog.OneToRelation);
			config.setMaster(false);
			configures.put(config.getTableName(), config);
		}
	}

	/**
	 * 解析一对一映射
	 * 
	 * @param pe
	 * 
	 */
	private void parseOneToOne(Element pe) {
		// 解析一对一的部分
		for (@SuppressWarnings("rawtypes")
		Iterator i = pe.elementIterator("oneToOne"); i.hasNext();) {
			Element e = (Element) i.next();
			TableConfigure config = parseTable(e);
			config.setMappingCatalog(TableMappingCatalog.OneToOneConcept);
			config.setMaster(true);
			Element con = e;
			// A one-to-one table has exactly one concept, added with an empty discriminator value.
			config.addConcept(con.attributeValue("concept"), "");
			configures.put(config.getTableName(), config);
		}
	}

	/**
	 * 解析一对多映射
	 * 
	 * @param pe
	 * 
	 */
	private void parseOneToMany(Element pe) {
		// 解析oneToMany的部分
		for (@SuppressWarnings("rawtypes")
		Iterator i = pe.elementIterator("oneToMany"); i.hasNext();) {
			Element e = (Element) i.next();
			TableConfigure config = parseTable(e);
			config.setMappingCatalog(TableMappingCatalog.OneToManyConcept);
			config.setMaster(true);
			// 解析鉴别列配置
			String col = e.attributeValue("discriminator");

			// A one-to-many table must name its discriminator column; without it the whole parse
			// fails.
			if (col == null)
				throw new RuntimeException(
						" oneToMany configure must contains a discriminator attribute.");
			else
				config.setDiscrimColumn(col);
			// The discriminator type is optional and left at the TableConfigure default when
			// absent.
			String type = e.attributeValue("discriminator-type");
			if (type != null)
				config.setDiscrimColumnType(type);

			for (@SuppressWarnings("rawtypes")
			Iterator j = e.elementIterator("concept"); j.hasNext();) {
				Element con = (Element) j.next();
				String concept = con.attributeValue("name");
				String disValue = con.attributeValue("discriminator-value");

				// Each concept child pairs a concept name with the discriminator value that
				// selects its rows. Either may be null when the attribute is missing.
				config.addConcept(concept, disValue);
			}
			configures.put(config.getTableName(), config);
		}
	}

	/**
	 * 解析多对一映射
	 * 
	 * @param pe
	 * 
	 */
	private void parseManyToOne(Element pe) {
		// 解析多对一的部分
		for (@SuppressWarnings("rawtypes")
		Iterator manys = pe.elementIterator("manyToOne"); manys.hasNext();) {
			Element e = (Element) manys.next();

			// The concept is declared once on manyToOne and shared by every nested table element.
			String concept = e.attributeValue("concept");
			if (concept == null)
				throw new RuntimeException(
						"ManyToOne configure must contain concept attribute.");
			for (@SuppressWarnings("rawtypes")
			Iterator j = e.elementIterator("table"); j.hasNext();) {
				Element ele = (Element) j.next();
				TableConfigure config = parseTable(ele);
				config.setMappingCatalog(TableMappingCatalog.ManyToOneConcept);
				config.addConcept(concept, "");

				// 解析master属性，如果为true，就表示这个表解析之后将会生成谓词
				String master = ele.attributeValue("master");
				if (master != null) {
					// Boolean.valueOf treats only "true", in any case, as true; any other text
					// gives false, the same as a missing attribute.
					config.setMaster(Boolean.valueOf(master));
				} else {
					config.setMaster(false);
				}
				configures.put(config.getTableName(), config);
			}
		}
	}

	/** 从Xml解析table **/
	private TableConfigure parseTable(Element e) {
		// Every table-level element must carry a name; it becomes the key in the configures map.
		String name = e.attributeValue("name");
		if (name == null)
			throw new RuntimeException("table mapping must has name.");
		TableConfigure t = new TableConfigure(name);
		// PK配置
		Element p = e.element("primaryKey");
		// The primary key is optional. Foreign keys may repeat, and each foreignKey element adds
		// one.
		if (p != null)
			t.setPrimaryKey(parsePrimaryKey(p));
		// FK配置
		for (@SuppressWarnings("rawtypes")
		Iterator i = e.elementIterator("foreignKey"); i.hasNext();) {
			Element f = (Element) i.next();
			t.addForeignKey(parseForeignKey(f));
		}
		// Ignore配置
		Element ig = e.element("ignore");
		if (ig != null) {
			for (@SuppressWarnings("rawtypes")
			Iterator i = ig.elementIterator("column"); i.hasNext();) {
				Element c = (Element) i.next();
				// Columns listed under ignore are added by name; a missing name attribute is
				// passed on as null.
				t.addIgnoreColumn(c.attributeValue("name"));
			}
		}
		// Column配置
		for (@SuppressWarnings("rawtypes")
		Iterator i = e.elementIterator("column"); i.hasNext();) {
			Element c = (Element) i.next();
			ColumnConfigure column = new ColumnConfigure();
			// A column may hold several units: relation children give relation-only units, and
			// concept children give a concept plus an optional relation.
			column.setColumnName(c.attributeValue("name"));
			for (@SuppressWarnings("rawtypes")
			Iterator cr = c.elementIterator("relation"); cr.hasNext();) {
				Element re = (Element) cr.next();
				ColumnUnit cu = new ColumnUnit();
				cu.setRelation(re.attributeValue("name"));
				column.addUnit(cu);
			}
			for (@SuppressWarnings("rawtypes")
			Iterator cc = c.elementIterator("concept"); cc.hasNext();) {
				Element ca = (Element) cc.next();
				ColumnUnit cu = new ColumnUnit();
				cu.setConcept(ca.attributeValue("name"));
				cu.setRelation(ca.attributeValue("relation"));
				column.addUnit(cu);
			}
			t.addColumn(column);
		}
		return t;
	}

	/** 从Xml解析PK配置 **/
	private PKConfigure parsePrimaryKey(Element e) {
		if (e == null)
			return null;
		PKConfigure p = new PKConfigure();
		// 获取有序的键列
		String cols[] = parseOrderedColumns(e);
		// A primaryKey with no column children is rejected.
		if (cols.length == 0) {
			throw new RuntimeException("PK config must has ordered column.");
		}
		for (String c : cols)
			p.addColumn(c);
		return p;
	}

	/** 提取带有顺序的键列 **/
	private String[] parseOrderedColumns(Element e) {
		if (e == null)
			return new String[0];
		Map<Integer, String> result = new HashMap<Integer, String>();
		@SuppressWarnings("rawtypes")
		Iterator i = e.elementIterator("column");
		while (i.hasNext()) {
			Element c = (Element) i.next();
			// The seq attribute is parsed as an integer. A missing or non-numeric seq throws
			// NumberFormatException.
			int seq = Integer.valueOf(c.attributeValue("seq"));
			String column = c.attributeValue("name");
			// A repeated seq keeps the last column name, which leaves fewer entries than columns
			// and can make the check below fail.
			result.put(seq, column);
		}

		String[] cols = new String[result.size()];
		// The seq values must form exactly 1..n. For example, seqs 2,1,3 give columns ordered by
		// seq, while seqs 1,3 give size 2, so j=1 looks up seq 2, finds null and throws.
		for (int j = 0; j < result.keySet().size(); j++) {
			String v = result.get(j + 1);
			if (v == null) {
				throw new RuntimeException(
						"Key config must has ordered column.");
			} else {
				cols[j] = v;
			}
		}
		return cols;
	}

	/** 从Xml解析FK配置 **/
	@SuppressWarnings("rawtypes")
	private FKConfigure parseForeignKey(Element f) {
		if (f == null)
			return null;
		FKConfigure fk = new FKConfigure();

		// 根据columns元素构造
		Element cols = f.element("columns");
		// Foreign key columns sit under a nested columns element. A missing one yields an empty
		// array and the error below.
		String[] orderedColumns = parseOrderedColumns(cols);
		if (orderedColumns.length == 0)
			throw new RuntimeException("FK Config must has ordered column.");
		for (String c : orderedColumns) {
			fk.addColumn(c);
		}

		// 根据concept元素构造
		for (Iterator i = f.elementIterator("concept"); i.hasNext();) {
			Element r = (Element) i.next();
			FKUnit u = new FKUnit();
			String name = r.attributeValue("name");
			String relation = r.attributeValue("relation");

			// 设置FK自身的概念名
			if (name != null)
				u.setFkConcept(name);
			// 设置本Grouo指定的关系名，但是优先级别较低
			if (relation != null)
				u.setRelation(relation);
			// 构造reference
			Element ref = r.element("reference");
			// Every concept unit needs a reference element naming the target table or concept.
			if (ref == null)
				throw new RuntimeException(
						"concept element of FK config must contains a reference element.");
			parseReference(u, ref);

			// 添加该元素到Unit列表
			fk.addUnit(u);
		}

		// 根据relation元素构造
		for (Iterator i = f.elementIterator("relation"); i.hasNext();) {
			Element r = (Element) i.next();
			FKUnit u = new FKUnit();
			// 获取关系名
			String relation = r.attributeValue("name");
			// 构造reference
			Element ref = r.element("reference");
			if (ref == null)
				throw new RuntimeException(
						"concept element of FK config must contains a reference element.");
			// The relation name is set even when null; relation units carry no FK concept name.
			u.setRelation(relation);
			parseReference(u, ref);

			// 添加该元素到Unit列表
			fk.addUnit(u);
		}

		return fk;
	}

	private void parseReference(FKUnit u, Element ref) {
		// 首先尝试获取table元素
		Element table = ref.element("table");
		if (table != null) {
			u.setPkTable(table.attributeValue("name"));
		}
		// 设置pk关系的概念名
		Element concept = ref.element("concept");
		if (concept != null) {
			u.setPkConcept(concept.attributeValue("name"));
		}

		// 获取relationOwner属性
		String pkOwner = ref.attributeValue("relationOwner");
		// relationOwner="true" (any case) makes the primary-key side own the relation. Any other
		// value, or none, gives FK_OWNER.
		if (pkOwner != null) {
			if (Boolean.valueOf(pkOwner))
				u.setRelationOwner("PK_OWNER");
			else
				u.setRelationOwner("FK_OWNER");
		} else {
			u.setRelationOwner("FK_OWNER");
		}
	}

	/** 得到全部表的配置信息 **/
	public Collection<TableConfigure> getConfigures() {
		// Returns the map's live values view in insertion order; later parses into this instance
		// show up in it.
		return configures.values();
	}

	/** 得到数据库连接配置 **/
	public DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}

	/** 设置数据库连接配置 **/
	public void setDatabaseConfig(DatabaseConfig databaseConfig) {
		this.databaseConfig = databaseConfig;
	}

	/** 得到推导表映射信息 **/
	@Override
	public Collection<DerivateMapping> getDerivates() {
		return this.derivates.values();
	}

	/** 得到标注的对应关系表 **/
	@Override
	public Map<String, String> getInverse() {
		// The live map is returned, so callers see and can change the stored pairs.
		return this.inverse;
	}

	/** 返回名称转换器 **/
	@Override
	public NameConverter getNameConverter() {
		return this.nameConverter;
	}

	/** 返回类型转化器 **/
	@Override
	public TypeConverter getTypeConverter() {
		return this.typeConverter;
	}

	public static void main(String[] args) throws DocumentException {

	}

}
