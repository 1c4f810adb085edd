/*
 * Converts a relational schema plus a user configuration into concept and relation mappings, then
 * renders them as two text outputs: an ontology of DEFRELATION, INVERSE and DEFCONCEPT forms, and
 * DEFMAPPING blocks tying each concept to its tables and columns. convert(), or initDatabase()
 * followed by loading the table definitions and then startUp(), fills the shared maps in a fixed
 * order. First the configurations are validated and completed. Then each table becomes a concept,
 * foreign keys become object relations, link tables become two-way third-party relations, and the
 * remaining columns become data relations. buildOntology() and buildMapping() only read those
 * maps, so their output reflects whatever the passes have stored.
 */
package com.callavel.d2o.convert;

import com.callavel.d2o.Config;
import com.callavel.d2o.NameConverter;
import com.callavel.d2o.TypeConverter;
import com.callavel.d2o.config.ColumnConfigure;
import com.callavel.d2o.config.ColumnUnit;
import com.callavel.d2o.config.FKConfigure;
import com.callavel.d2o.config.FKUnit;
import com.callavel.d2o.config.PKConfigure;
import com.callavel.d2o.config.SqlTypeConfig;
import com.callavel.d2o.config.TableConfigure;
import com.callavel.d2o.config.TableMappingCatalog;
import com.callavel.d2o.database.Column;
import com.callavel.d2o.database.DatabaseDefinition;
import com.callavel.d2o.database.ForeignKey;
import com.callavel.d2o.database.SqlTypes;
import com.callavel.d2o.database.Table;
import com.callavel.d2o.mapping.ConceptMapping;
import com.callavel.d2o.mapping.DerivateMapping;
import com.callavel.d2o.mapping.DiscriminatorMapping;
import com.callavel.d2o.mapping.RelationMapping;
import com.callavel.d2o.mapping.Store;
import com.callavel.d2o.utilities.DHashMap;
import com.callavel.d2o.utilities.DKMap;
import com.callavel.d2o.utilities.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class D2OConverter {
	/**
	 * Platform line ending, used for every line written by both builders.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");
	private Config config = null;

	/**
	 * All relation mappings, keyed by concept and then by relation name. getKey1(relation) yields
	 * the concepts carrying a relation, and getKey2(concept) yields a concept's relations. A
	 * non-null get(concept, relation) is how the passes detect that a name is already taken.
	 */
	private DKMap<String, String, RelationMapping> relations = new DKMap<String, String, RelationMapping>();
	/**
	 * Insertion-ordered, so concepts come out in buildOntology and buildMapping in the order their
	 * tables were processed.
	 */
	private Map<String, ConceptMapping> concepts = new LinkedHashMap<String, ConceptMapping>();
	private Map<String, TableConfigure> tableConfigures = new LinkedHashMap<String, TableConfigure>();
	/**
	 * Table name to the concepts mapped from it. A table with no entry is treated as ignored by
	 * later passes. A table with several entries cannot be the target of an automatically mapped
	 * foreign key.
	 */
	private DHashMap<String, String> tableConcepts = new DHashMap<String, String>();
	/**
	 * Holds each inverse pair in both directions, r1 to r2 and r2 to r1.
	 */
	private Map<String, String> inverseRelations = new LinkedHashMap<String, String>();
	/**
	 * Derived concepts by name. Lookups through findConceptMapping redirect these names to the
	 * parent concept.
	 */
	private Map<String, DerivateMapping> derivates = new LinkedHashMap<String, DerivateMapping>();
	private DatabaseDefinition databaseDefinition = null;
	/**
	 * Built once by getTypeConverter and reused afterwards.
	 */
	private TypeConverter typeConverter = null;

	public D2OConverter(Config config) {
		this.config = config;
	}

	private NameConverter getNameConverter() {
		return config.getNameConverter();
	}

	/**
	 * Wraps the configured converter so that a SQL type it returns null for falls back to the
	 * database's own SqlTypes through SqlTypeConfig. Null comes back when neither source knows the
	 * name. The wrapper captures the SQL types of the current databaseDefinition on first use. So
	 * initDatabase() must run before any pass that converts types, prepareConfigures() included.
	 */
	private TypeConverter getTypeConverter() {
		if (typeConverter == null) {
			class TypeConv implements TypeConverter {
				TypeConverter converter = null;
				SqlTypes sqlTypes = null;

				public TypeConv(TypeConverter converter, SqlTypes sqlTypes) {
					this.converter = converter;
					this.sqlTypes = sqlTypes;
				}

				@Override
				public String SqlToOntology(String sqlTypeName) {
					String _type = converter.SqlToOntology(sqlTypeName);
					if (_type != null) {
						return _type;
					} else {
						if (sqlTypes.contains(sqlTypeName)) {
							return SqlTypeConfig.convert(sqlTypes.getType(sqlTypeName));
						}
						return null;
					}
				}

			}
			typeConverter = new TypeConv(config.getTypeConverter(), this.databaseDefinition.getSqlTypes());
		}
		return typeConverter;
	}

	/**
	 * Creates a new definition from the database config. A type converter that was already built
	 * keeps the SqlTypes of the definition it was created with.
	 */
	public DatabaseDefinition initDatabase() {
		databaseDefinition = new DatabaseDefinition(config.getDatabaseConfig());
		return databaseDefinition;
	}

	public DatabaseDefinition getDatabaseDefinition() {
		return databaseDefinition;
	}

	/**
	 * Runs the same passes as convert() but neither creates nor loads the database definition, so
	 * both steps must already have been done. Concepts must exist before foreign keys can resolve
	 * to them. FK and PK flags must be set before createColumnMappings filters columns on them.
	 */
	public void startUp() {
		// Derived concepts are registered before any concept lookup so that findConceptMapping can
		// redirect them to their parents.
		for (DerivateMapping dm : config.getDerivates()) {
			derivates.put(dm.getConcept(), dm);
		}
		prepareConfigures();
		createConcepts();
		markForeignKeyColumns();
		createRelationMappings();
		createColumnMappings();
	}

	/**
	 * Builds a fresh database definition and loads its tables, then runs the passes that startUp()
	 * runs.
	 */
	public void convert() {
		initDatabase();
		getDatabaseDefinition().retrieveTableDefinition();
		for (DerivateMapping dm : config.getDerivates()) {
			derivates.put(dm.getConcept(), dm);
		}
		prepareConfigures();
		createConcepts();
		markForeignKeyColumns();
		createRelationMappings();
		createColumnMappings();
	}

	/**
	 * Collects the distinct ranges of one relation across every concept that has it. For object
	 * relations this is the target concept; otherwise it is the ontology data type, the second
	 * entry of the data-types pair. A null relation gives an empty set.
	 */
	private Set<String> collectRangeTypes(String relation) {
		Set<String> types = new HashSet<String>();
		if (relation != null) {
			for (String concept : relations.getKey1(relation)) {
				RelationMapping mapping = relations.get(concept, relation);
				if (mapping.isObjectRelation()) {
					types.add(mapping.getRange());
				} else {
					types.add(mapping.getDataTypes()[1]);
				}
			}
		}
		return types;
	}

	/**
	 * ORs together the store codes of every mapping of the relation. buildOntology compares the
	 * result with Store.localCode() to decide whether to mark the relation SINGLE-VALUED.
	 */
	private int combinedStoreCode(String relation) {
		int code = 0;
		for (String concept : relations.getKey1(relation)) {
			RelationMapping mapping = relations.get(concept, relation);
			code |= Store.toCode(mapping.getStore());

		}
		return code;
	}

	/**
	 * A derived concept has no mapping of its own, so its name is replaced by its parent's before
	 * the lookup. The redirect goes one level only. A null or unknown name gives null.
	 */
	private ConceptMapping findConceptMapping(String concept) {
		if (concept == null) {
			return null;
		}
		if (this.derivates.containsKey(concept)) {
			concept = derivates.get(concept).getParent();
		}
		return this.concepts.get(concept);
	}

	/**
	 * Writes, in this order: one DEFRELATION per relation name, the INVERSE pairs, one DEFCONCEPT
	 * per mapped concept with its axioms, and one DEFCONCEPT per derived concept with its defining
	 * condition.
	 */
	public String buildOntology() {
		// Relations with one range shared by every concept. Their range is written once in
		// DEFRELATION, and the per-concept RANGE-TYPE axiom is left out.
		List<String> singleRangeRelations = new ArrayList<String>();
		// Names already written in an INVERSE form. The inverse maps list each pair in both
		// directions, so this keeps every pair to one line. Pairs from the configuration are
		// written first and win over derived ones.
		Set<String> inserted = new HashSet<String>();
		StringBuffer sb = new StringBuffer();
		for (String relation : relations.getAllKey2s()) {
			String single = "";
			String domain = "?x";
			String range = "?y";
			if (relations.getKey1(relation).size() == 1) {
				relations.getKey1(relation).iterator().next();
				domain = "?x";
			}
			Set<String> rangeTypes = collectRangeTypes(relation);
			// For example, a relation that is STRING in every concept is written as "(DEFRELATION
			// name (?x (?y STRING)) )". A relation with two different ranges keeps the untyped ?y.
			if (rangeTypes.size() == 1) {
				singleRangeRelations.add(relation);
				range = "(?y " + rangeTypes.iterator().next() + ")";
			}
			// The relation is single-valued only when the OR of its mappings' store codes equals
			// the local code.
			if (combinedStoreCode(relation) == Store.localCode()) {
				single = ":AXIOMS (SINGLE-VALUED " + relation + ")";
			}
			Strings.appends(sb, "(DEFRELATION ", relation, " (", domain, " ", range, ") ", single, ")", lineSeparator);
		}
		// Inverses declared in the configuration come first, so a derived pair that repeats one of
		// their names is skipped.
		for (String relation : this.config.getInverse().keySet()) {
			if (!inserted.contains(relation)) {
				Strings.appends(sb, "(INVERSE ", relation, " ", this.config.getInverse().get(relation), ")", lineSeparator);
				inserted.add(relation);
				inserted.add(this.config.getInverse().get(relation));
			}
		}
		for (String relation : this.inverseRelations.keySet()) {
			if (!inserted.contains(relation)) {
				Strings.appends(sb, "(INVERSE ", relation, " ", this.inverseRelations.get(relation), ")", lineSeparator);
				inserted.add(relation);
				inserted.add(this.inverseRelations.get(relation));
			}
		}
		// Each concept lists HAS-RELATION for all its relations. RANGE-TYPE appears only for
		// relations whose range varies between concepts.
		for (ConceptMapping cm : this.concepts.values()) {
			Strings.appends(sb, "(DEFCONCEPT ", cm.getConcept(), " (?x)", lineSeparator);
			List<String> rels = relations.getKey2(cm.getConcept());
			if (rels != null && rels.size() > 0) {
				sb.append("  :AXIOMS (AND ");
				sb.append(lineSeparator);
				for (String relation : rels) {
					RelationMapping mapping = relations.get(cm.getConcept(), relation);
					Strings.appends(sb, "           (HAS-RELATION ", cm.getConcept(), " ", relation, ")", lineSeparator);
					if (!singleRangeRelations.contains(relation)) {
						Strings.appends(sb, "           (RANGE-TYPE ", cm.getConcept(), " ", relation, " ",
								mapping.isObjectRelation() ? mapping.getRange() : mapping.getDataTypes()[1], ")", lineSeparator);
					}
					// Data relations also get a size axiom: the length for STRING, or size and
					// scale as PRECISION for DECIMAL. Other types get none.
					if (!mapping.isObjectRelation()) {
						if ("STRING".equals(mapping.getDataTypes()[1])) {
							Strings.appends(sb, "       (SIZE ", cm.getConcept(), " ", relation, " ", mapping.getSize() + ")", lineSeparator);
						} else if ("DECIMAL".equals(mapping.getDataTypes()[1])) {
							Strings.appends(sb, "        (PRECISION ", cm.getConcept(), " ", relation, " ", mapping.getSize() + " ",
									mapping.getScale() + ")", lineSeparator);
						}
					}
				}
				sb.append("   )");

				sb.append(lineSeparator);
			}
			sb.append(")");
			sb.append(lineSeparator);
		}
		// A derived concept is defined only by its :<=> condition and has no relations of its own.
		for (DerivateMapping dm : config.getDerivates()) {
			Strings.appends(sb, "(DEFCONCEPT ", dm.getConcept(), " (?x) ", lineSeparator, " :<=> ", dm.getCondition(), "))", lineSeparator);
		}
		return sb.toString();
	}

	/**
	 * Builds one DEFMAPPING block per concept. Separate buffers keep the sections grouped whatever
	 * the relation order: the master table header with its local columns, each slave table with
	 * its local columns, then remote relations under :FRIEND-TABLE, third-party relations under
	 * :RELATION-TABLE, and an optional discriminator.
	 */
	public String buildMapping() {
		StringBuffer sb = new StringBuffer();
		for (ConceptMapping concept : this.concepts.values()) {
			StringBuffer concept_sb = new StringBuffer();
			StringBuffer friend_table_sb = new StringBuffer();
			StringBuffer relation_table_sb = new StringBuffer();
			Map<String, StringBuffer> slave_tables_sb = new LinkedHashMap<String, StringBuffer>();
			PKConfigure pk = concept.getPrimarykey();
			String conceptName = concept.getConcept();
			// Master header: table name, key columns and key data types, with the parts of a
			// multi-column key joined by ':'. Its parenthesis is closed only after local relations
			// have been appended.
			Strings.appends(concept_sb, "(", Strings.wapStr(pk.getTableName()), " ", Strings.wapStr(Strings.combStr(pk.getColumns(), ":")), " ",
					Strings.wapStr(Strings.combStr(pk.getDataTypes(), ":")), lineSeparator);
			// Slave buffers are keyed by table name so that a local relation can be routed to the
			// table it lives in.
			for (PKConfigure slave : concept.getSlavePrimaryKey()) {
				String tableName = slave.getTableName();
				StringBuffer sb_slave = new StringBuffer();
				Strings.appends(sb_slave, "(", Strings.wapStr(slave.getTableName()), " ", Strings.wapStr(Strings.combStr(slave.getColumns(), ":")),
						" ", Strings.wapStr(Strings.combStr(slave.getDataTypes(), ":")), lineSeparator);
				slave_tables_sb.put(tableName, sb_slave);
			}

			if (relations.getKey2(conceptName) != null) {
				for (String relation : relations.getKey2(conceptName)) {
					RelationMapping am = relations.get(conceptName, relation);
					// A local relation is written into the buffer of the table named in its
					// mapping. Index 1 of columns and data types holds the value column and its
					// type.
					if (Store.local().equals(am.getStore())) {
						System.out.println(relation + "-->" + am.getTableName());
						StringBuffer _sb = null;
						if (am.getTableName().equals(pk.getTableName())) {
							_sb = concept_sb;
						} else {
							_sb = slave_tables_sb.get(am.getTableName());
						}
						Strings.appends(_sb, "(", relation, " ", Strings.wapStr(am.getColumns()[1]), " ", Strings.wapStr(am.getDataTypes()[1]), ")",
								lineSeparator);
					} else if (Store.remote().equals(am.getStore()) || Store.thirdParty().equals(am.getStore())) {
						String title = ":RELATION-TABLE";
						if (Store.remote().equals(am.getStore())) {
							title = ":FRIEND-TABLE";
						}
						Strings.appends(Store.remote().equals(am.getStore()) ? friend_table_sb : relation_table_sb, title, lineSeparator, "(",
								Strings.wapStr(am.getTableName()), " ", Strings.wapStr(am.getColumns()[0]), " ",
								Strings.wapStr(am.getDataTypes()[0]), lineSeparator, "(", relation, " ", Strings.wapStr(am.getColumns()[1]), " ",
								Strings.wapStr(am.getDataTypes()[1]), ")", ")", lineSeparator);
					} else {
						// Only the local, remote and third-party stores can be rendered.
						throw new RuntimeException("Invalid Store :" + am.getStore());
					}
				}
			}
			concept_sb.append(")");
			concept_sb.append(lineSeparator);
			Strings.appends(sb, "(DEFMAPPING ", conceptName, lineSeparator, concept_sb.toString());
			for (StringBuffer _sb : slave_tables_sb.values()) {
				_sb.append(")");
				_sb.append(lineSeparator);
				Strings.appends(sb, _sb.toString());
			}
			Strings.appends(sb, friend_table_sb.toString(), relation_table_sb.toString());
			DiscriminatorMapping dm = concept.getDiscrim();
			// A discriminator is written only when a column name is configured for it.
			if (dm != null && dm.getColumnName() != null) {
				Strings.appends(sb, ":DISCRIMINATOR", " (", Strings.wapStr(dm.getTableName()), " ", Strings.wapStr(dm.getColumnName()), " ",
						Strings.wapStr(dm.getValue()), ")", lineSeparator);
			}
			sb.append(")");
			sb.append(lineSeparator);
		}
		return sb.toString();
	}

	/**
	 * Visits every table in definition order. Its configuration may be null, which selects the
	 * automatic mapping.
	 */
	private void createConcepts() {
		for (Table table : this.databaseDefinition.getTables()) {
			createConceptMapping(table, this.tableConfigures.get(table.getName()));
		}
	}

	/**
	 * Tables without a concept are skipped. This covers tables without a primary key and link
	 * tables, neither of which createConceptMapping registers.
	 */
	private void markForeignKeyColumns() {
		for (Table table : this.databaseDefinition.getTables()) {
			if (this.tableConcepts.getFirstValue(table.getName()) == null) {
				// ignored table
				continue;
			}
			processForeignKeys(table, this.tableConfigures.get(table.getName()));
		}
	}

	/**
	 * Configured link tables go through mapRelationTable. Unconfigured tables recognised by
	 * isRelationTable are handled inline and produce two third-party relations, one in each
	 * direction.
	 */
	private void createRelationMappings() {
		for (Table table : this.databaseDefinition.getTables()) {
			TableConfigure configure = this.tableConfigures.get(table.getName());
			if (configure != null && configure.isRelation()) {
				mapRelationTable(table, configure);
			} else if (configure == null && this.isRelationTable(table)) {
				// 独立的关系表
				Iterator<ForeignKey> fks = table.getForeignKeys().iterator();
				// isRelationTable returns true only for a table with exactly two foreign keys, so
				// each next() finds one.
				ForeignKey fk = fks.next();
				ForeignKey fk2 = fks.next();
				LinkedList<String> columns1 = new LinkedList<String>();
				LinkedList<String> dataTypes1 = new LinkedList<String>();
				LinkedList<String> columns2 = new LinkedList<String>();
				LinkedList<String> dataTypes2 = new LinkedList<String>();
				// Each key's columns are reordered to match the key configuration of the concept
				// it references. This fails when the referenced table has no concept or several.
				if (this.collectKeyColumns(fk, columns1, dataTypes1) && this.collectKeyColumns(fk2, columns2, dataTypes2)) {
					String relFkfrom1 = Strings.combStr(columns1, ":");
					String relDTfrom1 = Strings.combStr(dataTypes1, ":");
					String relFkfrom2 = Strings.combStr(columns2, ":");
					String relDTfrom2 = Strings.combStr(dataTypes2, ":");
					String table1 = fk.getPkTable().getName();
					String table2 = fk2.getPkTable().getName();
					String concept1 = this.tableConcepts.getFirstValue(table1);
					String concept2 = this.tableConcepts.getFirstValue(table2);
					if (concept1 != null && concept2 != null) {
						// Names are generated for both directions and registered as inverses. For
						// example, a table linking User and Role gives relationUserRole and
						// relationRoleUser.
						String relation1 = uniqueRelationName(concept1, concept2);
						String relation2 = uniqueRelationName(concept2, concept1);
						registerInverse(relation1, relation2);

						// The two mappings mirror each other: index 0 holds the columns pointing
						// at the mapping's own concept, and index 1 holds those pointing at its
						// range.
						RelationMapping mapping1 = new RelationMapping();
						mapping1.setColumns(new String[] { relFkfrom1, relFkfrom2 });
						mapping1.setDataTypes(new String[] { relDTfrom1, relDTfrom2 });
						mapping1.setConcept(concept1);
						mapping1.setRelation(relation1);
						mapping1.setRange(concept2);
						mapping1.setObjectRelation(true);
						mapping1.setTableName(table.getName());
						mapping1.setStore(Store.thirdParty());
						this.relations.put(concept1, relation1, mapping1);

						RelationMapping mapping2 = new RelationMapping();
						mapping2.setColumns(new String[] { relFkfrom2, relFkfrom1 });
						mapping2.setDataTypes(new String[] { relDTfrom2, relDTfrom1 });
						mapping2.setConcept(concept2);
						mapping2.setRelation(relation2);
						mapping2.setRange(concept1);
						mapping2.setObjectRelation(true);
						mapping2.setTableName(table.getName());
						mapping2.setStore(Store.thirdParty());
						this.relations.put(concept2, relation2, mapping2);
					} else {
						throw new RuntimeException("Invalid fk of relation table :" + table.getName());
					}
				} else {
					throw new RuntimeException("Invalid fk of relation table :" + table.getName());
				}
			}
		}
	}

	/**
	 * Turns plain columns of concept tables into local data relations. Each unit of a configured
	 * column is mapped, possibly to several concepts. Every other column that is not a key,
	 * foreign key or ignored goes to the table's first concept, named by the NameConverter. Link
	 * tables are skipped.
	 */
	private void createColumnMappings() {
		for (Table table : this.databaseDefinition.getTables()) {
			if (this.tableConcepts.getFirstValue(table.getName()) == null) {
				// ignored table
				continue;
			}
			List<String> configuredColumns = new ArrayList<String>();
			if (!isRelationTable(table)) {
				TableConfigure configure = this.tableConfigures.get(table.getName());
				if (configure != null) {
					// 配置了字段明细
					for (ColumnConfigure columnConf : configure.getColumns()) {
						configuredColumns.add(columnConf.getColumnName());
						for (ColumnUnit unit : columnConf.getUnits()) {
							// The unit's concept must have a key in this table, as master or
							// slave. That key forms index 0 of the mapping so the value can be
							// joined back to its row.
							PKConfigure selfPKConf = this.findPrimaryKeyConfig(unit.getConcept(), table.getName());
							RelationMapping mapping = new RelationMapping();
							mapping.setTableName(configure.getTableName());
							mapping.setConcept(unit.getConcept());
							mapping.setRelation(
									unit.getRelation() == null ? this.getNameConverter().columnToRelation(columnConf.getColumnName()) : unit
											.getRelation());
							mapping.setColumns(new String[] { Strings.combStr(selfPKConf.getColumns(), ":"), columnConf.getColumnName() });
							// A SQL type given in the configuration takes precedence over the
							// column's own type. Size and scale always come from the database
							// column.
							if (columnConf.getSqlTypeName() != null) {
								mapping.setDataTypes(new String[] { Strings.combStr(selfPKConf.getDataTypes(), ":"),
										this.getTypeConverter().SqlToOntology(columnConf.getSqlTypeName()) });
							} else {
								Column column = table.findColumn(columnConf.getColumnName());
								mapping.setDataTypes(new String[] { Strings.combStr(selfPKConf.getDataTypes(), ":"),
										this.getTypeConverter().SqlToOntology(column.getSqlTypeName()) });
							}
							Column column = table.findColumn(columnConf.getColumnName());
							mapping.setSize(column.getSize());
							mapping.setScale(column.getScale());
							mapping.setObjectRelation(false);
							mapping.setStore(Store.local());
							this.relations.put(unit.getConcept(), mapping.getRelation(), mapping);
						}
					}
				}
				// 配置其他字段
				for (Column column : table.getColumns()) {
					// Columns already claimed as keys, foreign keys, ignored columns or configured
					// columns are not mapped a second time.
					if (!(column.isFK() || column.isPK() || column.isIgnore()) && !configuredColumns.contains(column.getName())) {
						String conceptName = this.tableConcepts.getFirstValue(table.getName());
						ConceptMapping conceptMapping = this.findConceptMapping(conceptName);
						PKConfigure selfPKConf = conceptMapping.getPrimarykey();
						RelationMapping mapping = new RelationMapping();
						mapping.setTableName(table.getName());
						mapping.setConcept(conceptName);
						mapping.setRelation(this.getNameConverter().columnToRelation(column.getName()));
						mapping.setColumns(new String[] { Strings.combStr(selfPKConf.getColumns(), ":"), column.getName() });
						mapping.setDataTypes(new String[] { Strings.combStr(selfPKConf.getDataTypes(), ":"),
								this.getTypeConverter().SqlToOntology(column.getSqlTypeName()) });
						mapping.setSize(column.getSize());
						mapping.setScale(column.getScale());
						mapping.setObjectRelation(false);
						mapping.setStore(Store.local());
						this.relations.put(conceptName, mapping.getRelation(), mapping);
					}
				}
			}
		}
	}

	/**
	 * Maps a table configured as a link table. It needs exactly two configured foreign keys with
	 * one unit each. A unit without a target concept takes the only concept of the table it
	 * references, or the mapping fails.
	 */
	private void mapRelationTable(Table table, TableConfigure configure) {
		if (configure.getForeignKeys().size() != 2) {
			throw new RuntimeException("Invalid relation table :" + configure.getTableName());
		}
		FKUnit unit1 = null;
		FKUnit unit2 = null;
		Iterator<FKConfigure> it = configure.getForeignKeys().iterator();
		FKConfigure firstFK = it.next();
		FKConfigure secondFK = it.next();
		if (firstFK.getUnits().size() != 1 || secondFK.getUnits().size() != 1) {
			throw new RuntimeException("Invalid relation table fk :" + configure.getTableName());
		}
		unit1 = firstFK.getFirstUnit();
		unit2 = secondFK.getFirstUnit();
		if (unit1.getPkConcept() == null) {
			if (this.tableConcepts.getValue(unit1.getPkTable()).size() == 1) {
				unit1.setPkConcept(this.tableConcepts.getFirstValue(unit1.getPkTable()));
			} else {
				throw new RuntimeException("Invalid FK of relation table :" + configure.getTableName());
			}
		}
		if (unit2.getPkConcept() == null) {
			if (this.tableConcepts.getValue(unit2.getPkTable()).size() == 1) {
				unit2.setPkConcept(this.tableConcepts.getFirstValue(unit2.getPkTable()));
			} else {
				throw new RuntimeException("Invalid FK of relation table :" + configure.getTableName());
			}
		}
		// If neither unit names its relation, both names are generated. If only one is named, only
		// that direction is mapped, and no inverse is registered.
		if (unit1.getRelation() == null && unit2.getRelation() == null) {
			unit1.setRelation(uniqueRelationName(unit1.getPkConcept(), unit2.getPkConcept()));
			unit2.setRelation(uniqueRelationName(unit2.getPkConcept(), unit1.getPkConcept()));
		}
		if (unit1.getRelation() != null && unit2.getRelation() != null) {
			this.registerInverse(unit1.getRelation(), unit2.getRelation());
		}
		// Data types not given in the configuration are derived from each FK column's SQL type, in
		// column order, and stored back into the configuration.
		if (firstFK.getDataTyeps().size() == 0) {
			for (String fk : firstFK.getColumns()) {
				firstFK.addDataTyep(this.getTypeConverter().SqlToOntology(table.findColumn(fk).getSqlTypeName()));
			}
		}
		if (secondFK.getDataTyeps().size() == 0) {
			for (String fk : secondFK.getColumns()) {
				secondFK.addDataTyep(this.getTypeConverter().SqlToOntology(table.findColumn(fk).getSqlTypeName()));
			}
		}
		// The first unit's mapping runs from its concept to the second unit's concept, with the
		// first key's columns at index 0. The second mapping mirrors it.
		if (unit1.getRelation() != null) {
			RelationMapping mapping = new RelationMapping();
			mapping.setTableName(configure.getTableName());
			mapping.setConcept(unit1.getPkConcept());
			mapping.setRelation(unit1.getRelation());
			mapping.setRange(unit2.getPkConcept());
			mapping.setObjectRelation(true);
			mapping.setStore(Store.thirdParty());
			mapping.setColumns(new String[] { Strings.combStr(firstFK.getColumns(), ":"), Strings.combStr(secondFK.getColumns(), ":") });
			mapping.setDataTypes(new String[] { Strings.combStr(firstFK.getDataTyeps(), ":"), Strings.combStr(secondFK.getDataTyeps(), ":") });
			this.relations.put(mapping.getConcept(), mapping.getRelation(), mapping);
		}
		if (unit2.getRelation() != null) {
			RelationMapping mapping = new RelationMapping();
			mapping.setTableName(configure.getTableName());
			mapping.setConcept(unit2.getPkConcept());
			mapping.setRelation(unit2.getRelation());
			mapping.setRange(unit1.getPkConcept());
			mapping.setObjectRelation(true);
			mapping.setStore(Store.thirdParty());
			mapping.setColumns(new String[] { Strings.combStr(secondFK.getColumns(), ":"), Strings.combStr(firstFK.getColumns(), ":") });
			mapping.setDataTypes(new String[] { Strings.combStr(secondFK.getDataTyeps(), ":"), Strings.combStr(firstFK.getDataTyeps(), ":") });
			this.relations.put(mapping.getConcept(), mapping.getRelation(), mapping);
		}
	}

	/**
	 * Records r1 and r2 as each other's inverse. Registering the same pair again is accepted.
	 * Pairing either name with a different relation throws, so each relation has at most one
	 * inverse.
	 */
	private void registerInverse(String r1, String r2) {
		if (this.inverseRelations.containsKey(r1) && !this.inverseRelations.get(r1).equals(r2)) {
			throw new RuntimeException("relation:" + r1 + " inverse with tow relation :" + r2 + " " + this.inverseRelations.get(r1));
		}
		if (this.inverseRelations.containsKey(r2) && !this.inverseRelations.get(r2).equals(r1)) {
			throw new RuntimeException("relation:" + r2 + " inverse with tow relation :" + r1 + " " + this.inverseRelations.get(r2));
		}
		this.inverseRelations.put(r1, r2);
		this.inverseRelations.put(r2, r1);
	}

	/**
	 * Generates "relation" + from + to, adding 1, 2, … until the from concept has no mapping with
	 * that name. For example, Order to Item gives relationOrderItem, then relationOrderItem1. Only
	 * the from concept's names are checked.
	 */
	private String uniqueRelationName(String from, String to) {
		String rel = "relation" + from + to;
		String uniqRel = rel;
		int index = 0;
		while (this.relations.get(from, uniqRel) != null) {
			uniqRel = rel + ++index;
		}
		return uniqRel;
	}

	/**
	 * Maps the foreign keys of a concept table; link tables are left to createRelationMappings.
	 * For a configured table, each configured FK column must exist and must not be ignored. Those
	 * columns are flagged and recorded, and the configured keys are mapped first. The recorded
	 * names then stop mapForeignKeyRelations from mapping the same columns again from the
	 * database's own key declarations.
	 */
	private void processForeignKeys(Table fromTable, TableConfigure configure) {
		if (configure != null && configure.isRelation()) {
			// 配置为关系表，不做处理
			return;
		}
		if (configure == null && this.isRelationTable(fromTable)) {
			// 独立的关系表，不做处理
			return;
		}
		List<String> fklist = new ArrayList<String>();
		if (configure != null) {
			for (FKConfigure fkConfig : configure.getForeignKeys()) {
				for (String fkColumn : fkConfig.getColumns()) {
					Column column = fromTable.findColumn(fkColumn);
					if (column == null) {
						throw new RuntimeException("Can't find column :" + fkColumn + " in table :" + fromTable.getName());
					}
					if (column.isIgnore()) {
						throw new RuntimeException("Column :" + fkColumn + " is ignored as configed.");
					}
					column.setFK(true);
					fklist.add(fkColumn);
				}
			}
			mapConfiguredForeignKeys(fromTable, configure);
		}
		mapForeignKeyRelations(fromTable, fklist);
	}

	/**
	 * Turns the database's foreign keys into local object relations from the table's single
	 * concept to the referenced concept. Tables mapped to several concepts are only reported. A
	 * key is skipped with a message when the referenced table has no concept or several, or when
	 * any of its columns is ignored or already configured. It is also skipped when a key config is
	 * missing, when the column counts differ, or when it points at columns outside the referenced
	 * concept's key.
	 */
	private void mapForeignKeyRelations(Table fromTable, List<String> fklist) {
		if (this.tableConcepts.getValue(fromTable.getName()).size() == 1) {
			for (ForeignKey fk : fromTable.getForeignKeys()) {
				// getValue returns null for a table that has no concept.
				if (this.tableConcepts.getValue(fk.getPkTable().getName()) == null) {
					// pk table is ignored.
					System.out.println(fk.getFkTable().getName() + " reference ignore table, ignored.");
					continue;
				} else if (this.tableConcepts.getValue(fk.getPkTable().getName()).size() != 1) {
					// more than one concepts mapping
					System.out.println(fk.getFkTable().getName() + " reference table more than one concept, ignored.");
					continue;
				}
				boolean ignore = false;
				for (Column column : fk.getFKColumns()) {
					if (column.isIgnore() || fklist.contains(column.getName())) {
						ignore = true;
						break;
					}
				}
				if (ignore) {
					System.out.println("FK of " + fk.getFkTable().getName() + " has ignored column.");
				} else {
					String fkConcept = this.tableConcepts.getFirstValue(fk.getFkTable().getName());
					String pkConcept = this.tableConcepts.getFirstValue(fk.getPkTable().getName());
					PKConfigure pkConf = this.findPrimaryKeyConfig(pkConcept, fk.getPkTable().getName());
					PKConfigure fkConf = this.findPrimaryKeyConfig(fkConcept, fk.getFkTable().getName());
					if (pkConf == null || fkConf == null || fk.getFKColumns().size() != pkConf.getColumns().size()) {
						continue;
					}
					for (Column column : fk.getPKColumns()) {
						if (!pkConf.getColumns().contains(column.getName())) {
							ignore = true;
							break;
						}
					}
					if (ignore) {
						System.out.println("FK of " + fk.getFkTable().getName() + " reference to changed pk.");
						continue;
					}
					// A single-column key names the relation after its column, e.g. customer_id. A
					// composite key gets "fkTo" plus the target concept, with 1, 2, … added until
					// no mapping of this concept uses that name.
					String relation = "fkTo" + pkConcept;
					// 计算字段
					LinkedList<String> orderedColumns = new LinkedList<String>();
					LinkedList<String> orderedDataTypes = new LinkedList<String>();
					if (!this.collectKeyColumns(fk, orderedColumns, orderedDataTypes)) {
						System.out.println("can't ordered fk column.");
						continue;
					}
					String _tmp_relation = relation;
					if (fk.getFKColumns().size() == 1) {
						relation = fk.getFKColumns().iterator().next().getName();
					} else {
						int i = 0;
						while (this.relations.get(fkConcept, _tmp_relation) != null) {
							_tmp_relation = relation + (++i);
						}
						relation = _tmp_relation;
					}

					// Index 0 holds this table's own key columns. Index 1 holds the FK columns in
					// the order of the referenced concept's key.
					String fkStrings = Strings.combStr(orderedColumns, ":");
					String fkDataTypes = Strings.combStr(orderedDataTypes, ":");
					String pkStrings = Strings.combStr(fkConf.getColumns(), ":");
					String pkDataTypes = Strings.combStr(fkConf.getDataTypes(), ":");

					RelationMapping mapping = new RelationMapping();
					mapping.setTableName(fk.getFkTable().getName());
					mapping.setConcept(fkConcept);
					mapping.setRange(relation);
					mapping.setRange(pkConcept);
					mapping.setObjectRelation(true);
					mapping.setColumns(new String[] { pkStrings, fkStrings });
					mapping.setDataTypes(new String[] { pkDataTypes, fkDataTypes });
					mapping.setStore(Store.local());
					this.relations.put(fkConcept, relation, mapping);
				}
			}
		} else {
			System.out.println("O2M");
		}
	}

	/**
	 * Lists the FK columns and their ontology types in the column order of the referenced
	 * concept's key configuration, and flags them as FK. Example: FK (a_id, b_id) referencing (A,
	 * B) with key order (B, A) yields [b_id, a_id]. Returns false, leaving the lists untouched,
	 * when the referenced table maps to no concept or to several.
	 */
	private boolean collectKeyColumns(ForeignKey fk, LinkedList<String> columns, LinkedList<String> dataTypes) {
		Map<String, Column> pkFkMapping = new LinkedHashMap<String, Column>();
		String pkTable = fk.getPkTable().getName();
		if (this.tableConcepts.getValue(pkTable) == null || this.tableConcepts.getValue(pkTable).size() != 1) {
			return false;
		} else {
			String pkConcept = this.tableConcepts.getFirstValue(pkTable);
			PKConfigure pkConf = this.findPrimaryKeyConfig(pkConcept, pkTable);
			Iterator<Column> _itFkColumns = fk.getFKColumns().iterator();
			Iterator<Column> _itPkColumns = fk.getPKColumns().iterator();
			// Pairs FK and PK columns by position. Pairing stops at the end of the shorter list.
			while (_itFkColumns.hasNext() && _itPkColumns.hasNext()) {
				Column _fkColumn = _itFkColumns.next();
				Column _pkColumn = _itPkColumns.next();
				pkFkMapping.put(_pkColumn.getName(), _fkColumn);
			}
			// 计算字段
			for (String pkcol : pkConf.getColumns()) {
				Column column = pkFkMapping.get(pkcol);
				column.setFK(true);
				columns.addLast(column.getName());
				dataTypes.addLast(this.getTypeConverter().SqlToOntology(column.getSqlTypeName()));
			}
			return true;
		}
	}

	/**
	 * Finds the key of a concept in one table. A null table gives the master key; otherwise the
	 * master's table is checked first, then each slave. A derived concept resolves through its
	 * parent. Null is returned when the concept is unknown or has no key in that table.
	 */
	private PKConfigure findPrimaryKeyConfig(String conceptName, String tableName) {
		if (this.findConceptMapping(conceptName) == null) {
			return null;
		}
		ConceptMapping mapping = this.findConceptMapping(conceptName);
		if (tableName == null) {
			return mapping.getPrimarykey();
		}
		if (mapping.getPrimarykey().getTableName().equals(tableName)) {
			return mapping.getPrimarykey();
		} else {
			for (PKConfigure slave : mapping.getSlavePrimaryKey()) {
				if (slave.getTableName().equals(tableName)) {
					return slave;
				}
			}
		}
		return null;
	}

	/**
	 * Maps each unit of the configured foreign keys. The unit's relationOwner decides the mapping.
	 * FK_OWNER gives a local relation on the FK concept, ranging over the PK concept. PK_OWNER
	 * gives a remote relation on the PK concept, ranging over the FK concept. Any other owner, or
	 * a relation already mapped for that concept, throws.
	 */
	private void mapConfiguredForeignKeys(Table fromTable, TableConfigure configure) {
		if (configure == null) {
			return;
		}
		for (FKConfigure fk : configure.getForeignKeys()) {
			String fkStrings = Strings.combStr(fk.getColumns(), ":");
			// Missing FK data types are derived from the SQL types of the key columns and stored
			// back into the configuration.
			if (fk.getDataTyeps() == null || fk.getDataTyeps().size() == 0) {
				for (String column : fk.getColumns()) {
					fk.addDataTyep(this.getTypeConverter().SqlToOntology(fromTable.findColumn(column).getSqlTypeName()));
				}
			}
			String fkDataTypes = Strings.combStr(fk.getDataTyeps(), ":");
			for (FKUnit unit : fk.getUnits()) {
				// A referenced table must have been mapped to a concept. A table that was ignored
				// or does not exist fails here.
				if (unit.getPkTable() != null && !this.tableConcepts.getKeys().contains(unit.getPkTable())) {
					// 改外键引用到被忽略表或不存在的表
					throw new RuntimeException("FK of table :" + fk.getFkTable() + " reference to ignore or Not exists table:" + unit.getPkTable());
				}
				if (this.findConceptMapping(unit.getPkConcept()) == null) {
					// 改外键引用到不存在的概念
					throw new RuntimeException("FK of table " + fk.getFkTable() + " reference to not exists concept :" + unit.getPkConcept());
				}
				// 配置正常的外键引用
				PKConfigure pkConf = this.findPrimaryKeyConfig(unit.getPkConcept(), unit.getPkTable());
				PKConfigure fkConf = this.findPrimaryKeyConfig(unit.getFkConcept(), fk.getFkTable());
				// A unit whose concepts have no key in the tables involved is skipped without an
				// error.
				if (pkConf == null || fkConf == null) {
					continue;
				}
				String pkStrings = Strings.combStr(pkConf.getColumns(), ":");
				String pkDataTypes = Strings.combStr(pkConf.getDataTypes(), ":");
				String fkStrings2 = Strings.combStr(fkConf.getColumns(), ":");
				String fkDataTypes2 = Strings.combStr(fkConf.getDataTypes(), ":");
				if (pkStrings == null || pkDataTypes == null) {
					throw new RuntimeException("Can't find column and type for concept :" + unit.getPkConcept());
				}
				if (fkStrings2 == null || fkDataTypes2 == null) {
					throw new RuntimeException("Can't find column and type for concept :" + unit.getFkConcept());
				}
				if ("FK_OWNER".equals(unit.getRelationOwner())) {
					// 关系映射：批量主表拥有
					if (this.relations.get(unit.getFkConcept(), unit.getRelation()) != null) {
						throw new RuntimeException("FK of table :" + fk.getFkTable() + " mapping to a mapped relation :(" + unit.getFkConcept() + " "
								+ unit.getRelation() + ").");
					}
					// Local mapping on the FK concept: index 0 is its key columns and index 1 the
					// FK columns, both in this table.
					RelationMapping mapping = new RelationMapping();
					mapping.setTableName(fk.getFkTable());
					mapping.setObjectRelation(true);
					mapping.setStore(Store.local());
					mapping.setRange(unit.getPkConcept());
					mapping.setConcept(unit.getFkConcept());
					mapping.setRelation(unit.getRelation());
					mapping.setColumns(new String[] { fkStrings2, fkStrings });
					mapping.setDataTypes(new String[] { fkDataTypes2, fkDataTypes });
					this.relations.put(unit.getFkConcept(), unit.getRelation(), mapping);
				} else if ("PK_OWNER".equals(unit.getRelationOwner())) {
					// 关系映射：远程数据拥有
					if (this.relations.get(unit.getPkConcept(), unit.getRelation()) != null) {
						throw new RuntimeException("FK of table :" + fk.getFkTable() + " mapping to a mapped relation :(" + unit.getPkConcept() + " "
								+ unit.getRelation() + ").");
					}
					// Remote mapping on the PK concept: index 0 is the FK columns in the
					// referencing table and index 1 that table's own key. buildMapping writes it
					// under :FRIEND-TABLE.
					RelationMapping mapping = new RelationMapping();
					mapping.setTableName(fk.getFkTable());
					mapping.setObjectRelation(true);
					mapping.setStore(Store.remote());
					mapping.setRange(unit.getFkConcept());
					mapping.setConcept(unit.getPkConcept());
					mapping.setRelation(unit.getRelation());
					mapping.setColumns(new String[] { fkStrings, fkStrings2 });
					mapping.setDataTypes(new String[] { fkDataTypes, fkDataTypes2 });
					this.relations.put(unit.getPkConcept(), unit.getRelation(), mapping);
				} else {
					throw new RuntimeException("Invalid relation owner type : " + unit.getRelationOwner());
				}
			}
		}
	}

	/**
	 * Creates concepts for one table. An unconfigured table that is not a link table gets one
	 * concept named from the table, keyed by its primary key. A configured table may feed several
	 * concepts, as their master or as a slave, and may set a discriminator value for each. Only
	 * tables registered here in tableConcepts take part in later passes.
	 */
	private void createConceptMapping(Table table, TableConfigure configure) {
		if (configure == null) {
			if (this.isRelationTable(table)) {
				// 独立的关系表，不做处理
				return;
			}
			ConceptMapping concept = new ConceptMapping(this.getNameConverter().tableToConcept(table.getName()));
			PKConfigure conf = this.buildPrimaryKeyConfig(table);
			// A table without a primary key gets no concept, so every later pass treats it as
			// ignored.
			if (conf == null) {
				System.out.println("Warning: Can't find pk for table " + table.getName() + " , ignored.");
				return;
			}
			// Two unconfigured tables whose names convert to the same concept name are rejected.
			if (this.findConceptMapping(concept.getConcept()) != null) {
				throw new RuntimeException("Tow table '" + table.getName() + "' and '"
						+ this.findConceptMapping(concept.getConcept()).getPrimarykey().getTableName() + "' mapping one concept :"
						+ concept.getConcept());
			}
			concept.setPrimarykey(conf);
			this.concepts.put(concept.getConcept(), concept);
			this.tableConcepts.add(table.getName(), concept.getConcept());
			for (Column pk : table.getPrimaryKey().getColumns()) {
				pk.setPK(true);
			}
		} else {
			// Ignored columns are flagged even on link tables, before the link-table check
			// returns.
			for (String columnName : configure.getIgnoreColumns()) {
				Column column = table.findColumn(columnName);
				if (column == null) {
					throw new RuntimeException("Can't find column :" + columnName + " in table " + table.getName());
				}
				column.setIgnore(true);
			}
			if (configure.isRelation()) {
				// 独立的关系表，不处理
				return;
			}
			for (String conceptName : configure.getConcepts()) {
				ConceptMapping concept = this.findConceptMapping(conceptName);
				// The configured key object is the same for every concept of this table. A key
				// built from the database is new on each iteration.
				PKConfigure conf = configure.getPrimaryKey() != null ? configure.getPrimaryKey() : this.buildPrimaryKeyConfig(table);
				if (conf == null) {
					System.out.println("Warning: Can't find pk for table " + table.getName() + ", ignored.");
					// This return also leaves the table's remaining concepts unregistered.
					return;
				}
				// The first table naming a concept creates it; later tables add to the same
				// ConceptMapping.
				if (concept == null) {
					concept = new ConceptMapping(conceptName);
					this.concepts.put(concept.getConcept(), concept);
				}
				// Key data types are filled only when empty, so a shared configured key is filled
				// once.
				if (conf.getDataTypes().size() == 0) {
					for (String collumn : conf.getColumns()) {
						Column column = table.findColumn(collumn);
						conf.addDataType(this.getTypeConverter().SqlToOntology(column.getSqlTypeName()));
					}
				}
				// A concept can have only one master table but any number of slave tables.
				if (configure.isMaster()) {
					if (concept.getPrimarykey() != null) {
						throw new RuntimeException("ERROR: Tow master table: " + configure.getTableName() + " and "
								+ concept.getPrimarykey().getTableName() + " mapping to one concept :" + conceptName);
					}
					concept.setPrimarykey(conf);
				} else {
					concept.addSlavePrimaryKey(conf);
				}
				for (String pkColumn : conf.getColumns()) {
					table.findColumn(pkColumn).setPK(true);
				}
				// Each concept gets a discriminator only when the configuration gives a value for
				// it. All of them use the table's single discriminator column.
				String discrimValue = configure.getDiscrimValue(concept.getConcept());
				if (discrimValue != null) {
					DiscriminatorMapping dm = new DiscriminatorMapping();
					dm.setColumnName(configure.getDiscrimColumn());
					dm.setConcept(concept.getConcept());
					dm.setInsert("true");
					dm.setTableName(configure.getTableName());
					dm.setValue(discrimValue);
					concept.setDiscrim(dm);
				}
				this.tableConcepts.add(table.getName(), concept.getConcept());
			}
		}
	}

	/**
	 * Returns null when the table has no primary key. Otherwise it copies the key's columns, SQL
	 * types and converted ontology types in key column order.
	 */
	private PKConfigure buildPrimaryKeyConfig(Table table) {
		if (table.getPrimaryKey() == null) {
			return null;
		}
		PKConfigure conf = new PKConfigure();
		conf.setTableName(table.getName());
		for (Column column : table.getPrimaryKey().getColumns()) {
			conf.addColumn(column.getName());
			conf.addSqlType(column.getSqlTypeName());
			conf.addDataType(this.getTypeConverter().SqlToOntology(column.getSqlTypeName()));
		}
		return conf;
	}

	/**
	 * A configuration decides when present. Otherwise a table counts as a link table when every
	 * column is in its primary key and its exactly two foreign keys cover as many columns as the
	 * table has. Example: (user_id, role_id), both in the key, with one FK each gives true. Adding
	 * a third key column gives false.
	 */
	private boolean isRelationTable(Table table) {
		TableConfigure configure = this.tableConfigures.get(table.getName());
		if (configure != null) {
			return configure.isRelation();
		}
		if (table.getPrimaryKey() == null) {
			return false;
		}
		if (table.getPrimaryKey().getColumns().size() != table.getColumns().size()) {
			return false;
		}
		int fkCnt = 0;
		int columnCnt = 0;
		for (ForeignKey fk : table.getForeignKeys()) {
			fkCnt++;
			columnCnt += fk.getFKColumns().size();
		}
		if (fkCnt == 2 && columnCnt == table.getColumns().size()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Registration comes first because completing foreign keys looks up the configurations of the
	 * referenced tables. Column completion converts types, so a database definition must already
	 * exist.
	 */
	private void prepareConfigures() {
		this.registerTableConfigures();
		this.completeForeignKeyConcepts();
		this.completeColumnUnits();
	}

	/**
	 * A OneToOneConcept table with no concept gets one named from the table. Its configured
	 * primary key is bound to the table's name.
	 */
	private void registerTableConfigures() {
		for (TableConfigure configure : config.getConfigures()) {
			this.validateTableConfigure(configure);
			if (TableMappingCatalog.OneToOneConcept.equals(configure.getMappingCatalog())) {
				if (configure.getConcepts().size() == 0) {
					configure.addConcept(this.config.getNameConverter().tableToConcept(configure.getTableName()), "");
				}
				if (configure.getPrimaryKey() != null) {
					configure.getPrimaryKey().setTableName(configure.getTableName());
				}
			}
			tableConfigures.put(configure.getTableName(), configure);
		}
	}

	/**
	 * Fills the defaults on each FK unit. The FK table defaults to the configured table. The FK
	 * concept defaults to the table's single concept. The PK concept comes from the referenced
	 * table's single configured concept, or from the NameConverter when that table has no
	 * configuration.
	 */
	private void completeForeignKeyConcepts() {
		for (TableConfigure configure : config.getConfigures()) {
			this.validateForeignKeys(configure);
			for (FKConfigure fk : configure.getForeignKeys()) {
				// 补全FK表名
				if (fk.getFkTable() == null) {
					fk.setFkTable(configure.getTableName());
				}
				for (FKUnit unit : fk.getUnits()) {
					if (unit.getFkConcept() == null) {
						if (configure.getConcepts().size() == 1) {
							unit.setFkConcept(configure.getConcepts().toArray()[0].toString());
						}
					}
					if (unit.getPkConcept() == null) {
						TableConfigure pkConfigure = this.tableConfigures.get(unit.getPkTable());
						if (pkConfigure == null) {
							unit.setPkConcept(this.config.getNameConverter().tableToConcept(unit.getPkTable()));
						} else {
							if (pkConfigure.getConcepts().size() == 1) {
								unit.setPkConcept(pkConfigure.getConcepts().toArray()[0].toString());
							} else {
								throw new RuntimeException("FK configure of Table '" + configure.getTableName() + "' must reference a concept.");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fills the defaults on each configured column: table name, relation name from the
	 * NameConverter, and ontology type from the column's SQL type.
	 */
	private void completeColumnUnits() {
		for (TableConfigure configure : config.getConfigures()) {
			for (ColumnConfigure column : configure.getColumns()) {
				column.setTableName(configure.getTableName());
				if (TableMappingCatalog.OneToOneConcept.equals(configure.getMappingCatalog())
						|| TableMappingCatalog.ManyToOneConcept.equals(configure.getMappingCatalog())) {
					// For OneToOneConcept and ManyToOneConcept only the first unit is completed.
					// It defaults to the table's first concept. Other catalogs require every unit
					// to name its concept.
					ColumnUnit unit = (ColumnUnit) column.getUnits().toArray()[0];
					if (unit.getConcept() == null) {
						unit.setConcept(configure.getConcepts().toArray()[0].toString());
					}
					if (unit.getRelation() == null) {
						unit.setRelation(this.config.getNameConverter().columnToRelation(column.getColumnName()));
					}
					if (unit.getType() == null) {
						unit.setType(this.getTypeConverter().SqlToOntology(column.getSqlTypeName()));
					}
				} else {
					for (ColumnUnit unit : column.getUnits()) {
						if (unit.getConcept() == null) {
							throw new RuntimeException("Table: '" + configure.getTableName() + "' column: '" + column.getColumnName()
									+ "' must mapping to a concept.");
						}
						if (unit.getRelation() == null) {
							unit.setRelation(this.config.getNameConverter().columnToRelation(column.getColumnName()));
						}
						if (unit.getType() == null) {
							unit.setType(this.getTypeConverter().SqlToOntology(column.getSqlTypeName()));
						}
					}
				}
			}
		}
	}

	/**
	 * Rules for configured keys. Each key needs at least one unit. OneToRelation tables may not
	 * name an FK concept. A unit without an FK concept is allowed only on a link table or a table
	 * with one concept. A named FK concept must be one of the table's concepts. A reference needs
	 * a PK concept or table, and a configured referenced table must map to exactly one concept.
	 */
	private void validateForeignKeys(TableConfigure configure) {
		for (FKConfigure fk : configure.getForeignKeys()) {
			if (fk.getUnits().size() == 0) {
				throw new RuntimeException("Table '" + configure.getTableName() + "' has a invalid fk.");
			}
			for (FKUnit unit : fk.getUnits()) {
				if (unit.getFkConcept() != null && TableMappingCatalog.OneToRelation.equals(configure.getMappingCatalog())) {
					throw new RuntimeException("FK of Relation table '" + configure.getTableName() + "' Can't mapping to fkConcept.");
				}

				if (!configure.isRelation() && unit.getFkConcept() == null) {
					if (configure.getConcepts().size() != 1) {
						throw new RuntimeException("Table '" + configure.getTableName() + "' mapping to more than one concept, "
								+ "FK of the table must declare wich concept that it's mapping to .");
					}
				}
				if (unit.getFkConcept() != null && !configure.getConcepts().contains(unit.getFkConcept())) {
					throw new RuntimeException("Invalid FK's Concept config of table '" + configure.getTableName() + "'");
				}
				if (unit.getPkConcept() == null && unit.getPkTable() == null) {
					throw new RuntimeException("FK config of table :'" + configure.getTableName() + "' must be has a reference concept or table.");
				}
				if (unit.getPkTable() != null) {
					TableConfigure pkTableConfigure = this.tableConfigures.get(unit.getPkTable());
					if (pkTableConfigure != null) {
						if (pkTableConfigure.getConcepts().size() != 1) {
							throw new RuntimeException("FK configure of Table '" + configure.getTableName() + "' must reference a concept.");
						}
					}
				}
			}
		}
	}

	/**
	 * Rejects a missing configuration or table name. It also rejects a link table mapped to
	 * concepts, and a slave table, or a ManyToOne or OneToMany table, without concepts.
	 */
	private void validateTableConfigure(TableConfigure configure) {
		if (configure == null) {
			throw new RuntimeException("Null tableConfigure.");
		}
		if (configure.getTableName() == null) {
			throw new RuntimeException("Null name for tableConfigure.");
		}
		if (configure.isRelation() && configure.getConcepts().size() > 0) {
			throw new RuntimeException("Error: relation table '" + configure.getTableName() + "' mapping to concept: " + configure.getConcepts());
		}
		if (!configure.isRelation() && !configure.isMaster() && configure.getConcepts().size() == 0) {
			throw new RuntimeException("Error: slave table '" + configure.getTableName() + "' should mapping to concept in config.");
		}
		if (TableMappingCatalog.ManyToOneConcept.equals(configure.getMappingCatalog())
				|| TableMappingCatalog.OneToManyConcept.equals(configure.getMappingCatalog())) {
			if (configure.getConcepts().size() == 0) {
				throw new RuntimeException("ManyToOne or OneToMany mapping must declare Concept.");
			}
		}
	}

	public static void main(String[] args) throws Exception {
	}

}
