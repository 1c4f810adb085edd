/*
 * Builds an XML description of database tables, columns and indexes from the mappings of one or
 * more models, as input for creating physical tables. The constructor turns the selected path into
 * a set of model directories relative to basePath. For a file that is its parent directory; for a
 * directory it is every directory named data below it, outside src, dsrc and dclasses.
 * getDbTableInfo parses those models and requires one shared non-blank data source. It merges
 * non-view tables by name so each is written once, and emits key columns, other fields with unique
 * indexes, discriminator and client columns, then declared indexes. The three private helpers
 * supply per-field type, size and scale during output.
 */
package com.callavel.studio.createphysicaltable;

import com.callavel.design.model.Model;
import com.callavel.design.model.ModelParser;
import com.callavel.design.model.ModelUtil;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.DataSource;
import com.callavel.design.model.element.Discriminator;
import com.callavel.design.model.element.FieldMapping;
import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.Index;
import com.callavel.design.model.element.Key;
import com.callavel.design.model.element.Mapping;
import com.callavel.design.model.element.Relation;
import com.callavel.design.model.element.Table;
import com.callavel.studio.model.ModelManager;
import com.callavel.studio.preference.config.DatasourceModel;
import com.callavel.studio.ui.views.ConsoleView;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 创建表结构插件所需要的XML结构生成
 */
public class DbTableInfoManager {

	/**
	 * Relative model directory paths with forward slashes; being a HashSet, duplicates collapse
	 * and the order in which models, and so tables, are processed is unspecified.
	 */
	private Set<String> modelPaths = new HashSet<String>();
	private String basePath;
	/**
	 * Either the selected path or its original model file; getDbTableInfo uses it to restrict
	 * output to one file's mappings when it is a file.
	 */
	private File targetFile;

	public DbTableInfoManager(String targetPath, String basePath) {
		this.basePath = basePath;

		// 根据选中的文件或目录收集模型路径
		this.targetFile = new File(targetPath);
		// 目标路径不存在时，改用对应的原始模型文件路径
		if (!this.targetFile.exists()) {
			// Falls back to the original model file name for the target, so a selection that no
			// longer exists on disk is resolved to that file before the file or directory test
			// below.
			String orgPath = ModelParser.getOrgFileName(basePath, targetPath,
					true);
			this.targetFile = new File(orgPath);
		}
		if (this.targetFile.isFile())
			this.modelPaths.add(toRelativePath(this.targetFile));
		else
			scanDirectory(this.targetFile);
	}

	/**
	 * Recursive walk that only acts on directories; plain files are ignored, and a data directory
	 * is still descended into, so nested data directories are collected too.
	 */
	private void scanDirectory(File file) {
		// 跳过src|dsrc|dclasses目录，收集所有名为data的目录
		if (file.isDirectory()) {
			// matches tests the whole name, so a directory called "mysrc" is not skipped.
			if (file.getName().matches("src|dsrc|dclasses"))
				return;
			if (file.getName().matches("data")) {
				this.modelPaths.add(toRelativePath(file));

			}
			File[] fs = file.listFiles();
			for (int i = 0; i < fs.length; i++) {
				scanDirectory(fs[i]);
			}
		}
	}

	/**
	 * Assumes the absolute path starts with basePath; only its length is used to cut the prefix,
	 * it is not compared.
	 */
	private String toRelativePath(File file) {
		int beginIndex = basePath.length();
		String relPath = file.getAbsolutePath().substring(beginIndex);
		// Windows separators become "/", e.g. basePath "C:\ws" and file "C:\ws\mod\data\a.xml"
		// give "\mod\data\a.xml" then "/mod/data/a.xml".
		relPath = relPath.replaceAll("\\\\", "/");
		if (file.isDirectory())
			return relPath;
		else {
			int index = relPath.lastIndexOf("/");
			// For a file the last segment is dropped, giving "/mod/data" in the example above; a
			// file directly under basePath ("/a.xml") has its slash at index 0 and keeps its name.
			if (index != 0)
				relPath = relPath.substring(0, index);
			return relPath;
		}
	}

	/**
	 * 获取所有模型中内容的xml格式内容
	 */
	public String getDbTableInfo() throws Exception {
		StringBuffer buffer = new StringBuffer();
		// 首先获取此目录下所有的mapping对象
		String jndi = "";
		List<Mapping> listCandidate = new ArrayList<Mapping>();
		Map<Mapping, Model> mappingModelMap = new HashMap<Mapping, Model>();
		// Every collected model contributes all its mappings, including the default one, and each
		// mapping remembers its model so later lookups use the right model.
		for (String modelPath : modelPaths) {
			Model model = ModelManager.parseModel(basePath, modelPath);
			// 使用默认 mapping
			List<Mapping> mappings = model.getMappingListWithDefault();
			for (Mapping mapping : mappings) {
				mappingModelMap.put(mapping, model);
			}
			listCandidate.addAll(mappings);
			DataSource source = model.getDataSource();
			// A model without a data source aborts the whole run; the first data source text
			// becomes the jndi and any later model with a different one also aborts.
			if (source == null || source.getText().trim().equals("")) {
				throw new Exception("模型" + modelPath + "没有配置数据源!");
			} else {
				if (jndi.equals("")) {
					jndi = source.getText().trim();
				} else {
					if (!jndi.equals(source.getText().trim())) {
						throw new Exception("此目录，包含多个数据源不相同的模块!");
					}
				}
			}
		}
		Model configModel = ModelManager.parseModel(basePath,
				"/system/config");
		String clientField = null;
		// clientField starts as null, so this branch always runs and the client column name comes
		// from the /system/config model.
		if (clientField == null || clientField.equals("")) {
			clientField = configModel.getClientField();
		}

		// 对所有的表进行分类，不同的表只能建一次，而不同的表中的字段则需要进行不同的对待
		Map<String, Map<String, FieldMapping>> fieldMap = new HashMap<String, Map<String, FieldMapping>>();// 表名与字段属性的关联映射
		Set<String> tables = new HashSet<String>();// 用于保存所有的表名用于判断哪些表已经存在了
		List<Table> listTable = new ArrayList<Table>();

		// Removing "_X\" lets a mapping that lives in an "_X" directory compare equal to the
		// target path; the comparison below ignores case.
		String sTargetFile = targetFile.getAbsolutePath().replace("_X\\", "\\");
		for (Mapping mapping : listCandidate) {
			// 判断此mapping是否在本次扩展的处理范围之内 
			File f = new File(mapping.getOwnerFile());
			String sMappingFile = f.getAbsolutePath().replace("_X\\", "\\");
			// Only when a single file was selected are mappings from other files skipped; with a
			// directory target every candidate stays.
			if(targetFile.isFile() && !sTargetFile.equalsIgnoreCase(sMappingFile)) 
				continue;
			String modelName = mapping.getOwnerModelName();
			String modelOrgPath = ModelParser.getOrgFileName(modelName);
			String modelExtPath = ModelParser.getExtFileName(modelName);
			// The mapping's model must be one of the collected paths in either its original or
			// extension form.
			if (!this.modelPaths.contains(modelOrgPath)
					&& !this.modelPaths.contains(modelExtPath))
				continue;
			// 获取此mapping所在的模型
			Model sourceModel = mappingModelMap.get(mapping);
			if (sourceModel == null) {
				ConsoleView.println("" + mapping.getConcept() + "所在的模型为空");
				continue;
			}
			Concept concept = sourceModel.findConcept(mapping.getConcept());
			if (concept == null) {
				ConsoleView.println("mapping 中概念：" + mapping.getConcept()
						+ "没有查找到定义!");
				continue;
			}
			// 每一个concept中自带有字段添加在一个同样的集合中
			for (Table t : mapping.getTableList()) {
				// Tables stored as views are never created, so they get no entry in tables or
				// listTable.
				if ("view".equals(t.getStoreType())) {
					continue;
				}
				String tableName = t.getName();
				// A table already seen from an earlier mapping only gains fields; a later
				// mapping's field with the same name replaces the earlier entry, and the table
				// object written out stays the first one.
				if (tables.contains(tableName)) {
					// 向字段中添加新的字段属性
                    Map<String, FieldMapping> fieldList = fieldMap.get(tableName); 	                
					for (FieldMapping fm : t.buildNewFieldMappings(true)) {
						fieldList.put(fm.getField(), fm);
					}
					continue;
				} else {
					tables.add(tableName);
					// LinkedHashMap keeps insertion order, which becomes the order of the non-key
					// columns in the XML.
					Map<String, FieldMapping> fieldList = new LinkedHashMap<String, FieldMapping>(); 
					fieldMap.put(tableName, fieldList);

					List<FieldMapping> fms = null;
					// relation-table tables build their field mappings with false, every other
					// type with true.
					if (t.getType().equals("relation-table")) {
						fms = t.buildNewFieldMappings(false);
					} else {
						fms = t.buildNewFieldMappings(true);
					}
					for (FieldMapping fm : fms) {
						HasRelation hasRelation = concept.getHasRelation(fm
								.getRelation());
						String relationInverse = hasRelation.getInverseOf();
						// The relation has no inverse on the concept side, so the model's relation
						// definition decides; a missing definition aborts the run.
						if (relationInverse == null || relationInverse.equals("")) {
							Relation relation = sourceModel.findRelation(hasRelation.getRelation());
							if (relation == null) {
								throw new Exception("关系" + hasRelation.getRelation() + "在" + sourceModel.getName() + "模块中没有定义!");
							} else {
								String inverse = relation.getInverseOf(); 
								// For an inverse relation the field is kept only if this table
								// itself maps the relation; otherwise continue skips just this
								// field, not the table.
								if (inverse != null && !inverse.equals("") ) {
									FieldMapping owenFm = t.getFieldMappingByRelation(fm.getRelation());
									if(owenFm == null) continue; 
								}
							}
							
						} else { // 反向关系
							FieldMapping owenFm = t.getFieldMappingByRelation(fm.getRelation());
							if(owenFm == null) continue; 
						}
						
						fieldList.put(fm.getField(), fm);				
					}
					// Records the owning concept on the table before it is queued for output.
					t.setUserData("concept", mapping.getConcept());
					listTable.add(t);
				}
			}
		}

		// drivername, url, username and password are written as empty attributes; only jndi is
		// filled.
		buffer.append("<database jndi=\"");
		buffer.append(jndi);
		buffer.append("\" drivername=\"");
		buffer.append("\" url=\"");
        buffer.append("\" username=\"");
		buffer.append("\" password=\"");
		buffer.append("\">\n");
		
		String sUname = "";
		
		DatasourceModel model = new DatasourceModel();
		if(jndi!=null){
			// The data source name is the part after the last "/", e.g. "java:comp/env/appDs"
			// gives "appDs"; with no "/" lastIndexOf is -1 and the whole jndi is used.
			String dsName = jndi.substring(jndi.lastIndexOf("/")+1);
			String type = model.getDbTypeByDsName(dsName);
			// Only for Oracle or DB2 types is the data source user name, upper-cased, used as the
			// schema; otherwise schema stays empty.
			if(type != null && (type.contains("oracle") || type.contains("db2"))){
				sUname = model.getUernameByDsname(dsName);
				if(sUname!=null)
					sUname = sUname.toUpperCase();
			}
		}
		
		for (Table table : listTable) {
			// 进行表结构的生成
			Mapping parentMap = (Mapping) table.getParentMElement();
			Model sourceModel = mappingModelMap.get(parentMap);
			Concept concept = sourceModel.findConcept(parentMap
					.getConcept());
			if (concept == null) {
				ConsoleView.println("mapping 中概念：" + parentMap.getConcept()
						+ "没有查找到定义!");
				continue;
			}
			
			// 获取概念的表名称，描述
			String conceptName = concept.getLocalLabelText();
			if (conceptName == null) {
				conceptName = "";
			}
			buffer.append("\t<table oldTableName=\"");
			buffer.append(table.getName());//老表名称
			buffer.append("\" ");
			buffer.append("newTabelName=\"");
			buffer.append(table.getName());//新表名称
			buffer.append("\" ");
			buffer.append("remarks=\"");
			// Double quotes in the label are escaped so the attribute value stays well formed.
			buffer
					.append(conceptName.replaceAll("\\\"","&quot;"));
			buffer.append("\" ");
			buffer.append("schema=\"");
			buffer.append(sUname);
			buffer.append("\">\n");

			Map<String, FieldMapping> fms = fieldMap.get(table.getName());
			// 首先获得表的主键
			Key key = table.getKey();
			//获取主键关系及类型
			String type = "";
			String fields = "";
			// Concept keys are colon separated relation names and take precedence over the table's
			// key element.
			String fields2 = concept.getKeys();
			Set <String> keyFields = new HashSet <String>();//keyFields 用于保存主键字段名称，用于过滤多余的字段
			if(!CommonUtil.isEmpty(fields2)){
				String[] sFields2 = fields2.split(":");
				for(String field :sFields2 ){
					keyFields.add(field);
					fields +="," +field;
					//获取主键字段类型
					HasRelation rel = concept.getHasRelation(field);
					String stype = rel.getRelationAdapter().getDataType();
					// Non-base data types become String, e.g. keys "id:owner" with types Integer
					// and a concept type give fields "id,owner" and types "Integer,String".
					stype = ModelUtil.isBaseType(stype)? stype: "String";				
					if(!CommonUtil.isEmpty(field))
						type += "," +stype;
	              else  type += ",String" ;
				}
				// Both strings start with a leading comma from the loop, which is cut here.
				if(!CommonUtil.isEmpty(type))
				type = type.substring(1);
				fields = fields.substring(1);
			}else if(key!=null && key.getField() != null){
				// Table key fallback; keyFields stays empty on this path, so the primary-key
				// filter further down removes nothing.
				fields = key.getField();
				type = key.getType() == null ? "String" : key.getType();
			}
			
			if(!CommonUtil.isEmpty(fields)){
				String[] keys = fields.split(",");
				String[] types = type.split(",");
				
				int i = 0;
				
				for (String keyName : keys) {	
					// A key with no type at its position defaults to String.
					String currType = i < types.length ? types[i] : "String";
					i++;
					// When the table maps the key relation, the column name and type come from
					// that field mapping instead of the relation name.
					FieldMapping fm = table.getFieldMappingByRelation(keyName);
					if (fm != null) {
						keyName = fm.getField();
						currType = fm.getType();
						if(currType == null || currType.equals("") ){
							currType = "String";
						}
					}
					// Default length 100 unless the relation adapter gives a size; the lookup uses
					// keyName as it stands after the replacement above.
					int size = 100;
					HasRelation rel = concept.getHasRelation(keyName);
					if (rel != null) {
						if(rel.getRelationAdapter().getSize() != null){
							size = rel.getRelationAdapter().getSize();
						}
					}
					buffer.append("\t\t<column oldColumnName=\"");//老字段名称
					buffer.append(keyName);
					buffer.append("\" ");
					buffer.append("newColumName=\"");//新字段名称，创建表结构时不用
					buffer.append(keyName);
					buffer.append("\" ");
					buffer.append("typeName=\"");
					buffer.append(currType);
					buffer.append("\" ");
					buffer.append("columnSize=\"");
					buffer.append(size);//the column length
					buffer.append("\" ");
					buffer.append("decimalDigits=\"");
					buffer.append("");//The significant fractional digits
					buffer.append("\" ");
					buffer.append("isPrimaryKey=\"");
					buffer.append("true");
					buffer.append("\"/>\n");
				}
			}
			// 添加所有的字段以及其属性信息
			for (FieldMapping fm : fms.values()) {
				//如果是主键字段，不输出
				if(keyFields.contains(fm.getRelation()))continue;
				// 获取字段所属的mapping及其概念
				Mapping parm = (Mapping) fm.getParentMElement()
						.getParentMElement();
				// A merged field may come from another mapping, so its own concept is looked up
				// through field mapping, table, mapping; the model used is still that of the
				// table's first mapping.
				Concept fmconcept = sourceModel.findConcept(parm
						.getConcept());
						
				if (fmconcept == null) {
					ConsoleView.println("mapping 中概念：" + parm.getConcept()
							+ "没有查找到定义!");
					continue;
				}
				// 获得字段对应的类型
				String fieldType = this.getFieldType(sourceModel, parm
						.getConcept(), fm);
				// getFieldType returns the field mapping's declared type, so a field without a
				// type aborts the run.
				if (fieldType == null) {
					throw new Exception("无法获得关系" + fmconcept.getName() + "."
							+ fm.getRelation() + "的类型");
				}

				// 获取此字段对应的概念中所定义的显示属性,为字段的描述
				HasRelation hasrelation = fmconcept.getHasRelation(fm.getRelation());
				String labeltext = hasrelation.getRelationAdapter().getLocalLabelText();
				if (labeltext == null) {
					labeltext = "";
				}
				buffer.append("\t\t<column oldColumnName=\"");
				buffer.append(fm.getField());
				buffer.append("\" ");
				buffer.append("newColumName=\"");
				buffer.append(fm.getField());
				buffer.append("\" ");
				buffer.append("typeName=\"");
				buffer.append(fieldType);
				buffer.append("\" ");
				buffer.append("columnSize=\"");
				buffer.append(this.getColumnSize(sourceModel, parm
						.getConcept(), fm.getRelation(),fieldType));
				buffer.append("\" ");
				buffer.append("decimalDigits=\"");
				buffer
						.append(this.getColumnScale(sourceModel, parm
								.getConcept(), fm.getRelation()));
				buffer.append("\" ");
				buffer.append("isPrimaryKey=\"");
				buffer.append("false");
				buffer.append("\" ");
				buffer.append("notNull=\"");
				// notNull mirrors the relation's required flag; unique is always written false
				// because uniqueness is expressed as a separate index below.
				buffer.append(fmconcept.getHasRelation(fm.getRelation()).getRelationAdapter().isRequired() );
				buffer.append("\" ");
				buffer.append("unique=\"");
				buffer.append("false");//索引会去建
				buffer.append("\" ");
				buffer.append("remarks=\"");
				buffer.append(labeltext.replaceAll("\\\"","&quot;"));
				buffer.append("\" ");
				buffer.append("/>\n");
			
				if (fmconcept.getHasRelation(fm.getRelation()).getRelationAdapter().isUnique()) {
					String indexName = table.getName().toUpperCase() + "_" + fm.getField().toUpperCase();
					// Names over 25 characters are replaced by their hash code as text, with a
					// minus sign turned into "_", e.g. -123456 becomes "_123456" and the index
					// "IDX__123456".
					if(indexName.length() > 25){
						indexName = indexName.hashCode()+"";
						indexName = indexName.replace("-", "_");
					}
					buffer.append("\t\t<index name=\"IDX_");
					buffer.append(indexName);
					buffer.append("\" type=\"");
					buffer.append("UNIQUE");
					buffer.append("\" fields=\"");
					buffer.append(fm.getField());
					buffer.append("\"/>\n");
				}
			}
			// A discriminator column is always String, length 100, not part of the key.
			Discriminator dis = table.getDiscriminator();
			if(dis != null){
				buffer.append("\t\t<column oldColumnName=\"");//老字段名称
				buffer.append(dis.getField());
				buffer.append("\" ");
				buffer.append("newColumName=\"");//新字段名称，创建表结构时不用
				buffer.append(dis.getField());
				buffer.append("\" ");
				buffer.append("typeName=\"");
				buffer.append("String");
				buffer.append("\" ");
				buffer.append("columnSize=\"");
				buffer.append(100);//the column length
				buffer.append("\" ");
				buffer.append("decimalDigits=\"");
				buffer.append("");//The significant fractional digits
				buffer.append("\" ");
				buffer.append("isPrimaryKey=\"");
				buffer.append("false");
				buffer.append("\"/>\n");				
			}
			//增加clientField字段
			if(clientField != null&&!clientField.equals("")){
				// When the config defines a client field, every table gets it as a String key
				// column of length 100.
				buffer.append("\t\t<column oldColumnName=\"");//老字段名称
				buffer.append(clientField);
				buffer.append("\" ");
				buffer.append("newColumName=\"");//新字段名称，创建表结构时不用
				buffer.append(clientField);
				buffer.append("\" ");
				buffer.append("typeName=\"");
				buffer.append("String");
				buffer.append("\" ");
				buffer.append("columnSize=\"");
				buffer.append(100);//the column length
				buffer.append("\" ");
				buffer.append("decimalDigits=\"");
				buffer.append("");//The significant fractional digits
				buffer.append("\" ");
				buffer.append("isPrimaryKey=\"");
				buffer.append("true");
				buffer.append("\"/>\n");				
			}
			// 建表中定义的索引
			List<Index> indexs = table.getIndexList();
			// Declared indexes default to type NORMAL and have their names upper-cased; fields are
			// written as given.
			for (Index index : indexs) {
				String indexType = index.getType();
				if(indexType==null||indexType.equals("")){
					indexType = "NORMAL";
				}
				buffer.append("\t\t<index name=\"" + index.getName().toUpperCase()
						+ "\" type=\"" + indexType + "\" fields=\""
						+ index.getFields() + "\"/>\n");
			}

			// Closing tag ends with "\n\r".
			buffer.append("\t</table>\n\r");
		}
		buffer.append("</database>\n");
		// The same XML goes to the debug log, standard output and the caller.
		LogUtil.debug(buffer.toString());
		System.out.println(buffer.toString());
		return (buffer.toString());
	}

	/**
	 * Size comes first from the concept's relation, then from the model-level relation of the same
	 * name.
	 */
	private String getColumnSize(Model model, String laccept, String relationname,String type) {
		Concept concept = model.findConcept(laccept);
		HasRelation has = concept.getHasRelation(relationname);
		
		Integer size = has.getSize();
		if (size == null) {
			Relation relation = model.findRelation(relationname);
			size = relation.getSize();
		}
		// With no size, Decimal, Integer and Float (whole-name match) get an empty length,
		// everything else 100.
		if (size == null) {
			if(type.matches("Decimal|Integer|Float"))
				return "";
			else return "100";
		}				
		return size.toString();
	}

	/**
	 * Scale is resolved the same way as size: concept relation first, then model relation.
	 */
	private String getColumnScale(Model model, String laccept, String relationname) {
		Concept concept = model.findConcept(laccept);
		HasRelation has = concept.getHasRelation(relationname);
		Integer size = has.getScale();
		if (size == null) {
			Relation relation = model.findRelation(relationname);
			size = relation.getScale();
		}
		// No scale anywhere gives an empty decimalDigits attribute.
		if (size == null) {
			return "";// 不需要此属性
		}
		return size + "";
	}

	/**
	 * 获取字段对应的字段类型
	 */
	private String getFieldType(Model model, String laccept, FieldMapping fm) {
		// Result is the type on the field mapping itself; the model and concept arguments do not
		// affect it.
		return fm.getType();
	}

}
