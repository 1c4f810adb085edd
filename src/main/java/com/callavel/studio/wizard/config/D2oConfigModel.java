/*
 * Holds the d2o configuration XML, loaded once by the constructor, and reads and edits it in place
 * through dom4j XPath lookups under the config root element. Each scalar setting has an element
 * lookup, a setter that does nothing when the element is absent, and a getter that returns an
 * empty string in that case. List sections (types, ignore, include, mapping, datatype) are rebuilt
 * by first calling a del or reset method to drop old children and then add methods that build new
 * nodes through addChildElement and addAttribute. Listeners are notified only when a caller
 * invokes fireModelChanged.
 */
package com.callavel.studio.wizard.config;

import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Text;

public class D2oConfigModel {
	/**
	 * Path is fixed when the class loads, from the studio base path returned at that moment.
	 */
	public static final String d2oCfgFile = StudioConfig.getStudioConfigBasePath() + "/d2oConfig.xml";
	/**
	 * Single shared document that every lookup and edit in this class works on, so changes show up
	 * at once through getD2oDocument.
	 */
	private Document d2oDocument = null;
	private List<ModelListener> listeners = new ArrayList<ModelListener>();
	
	public D2oConfigModel() {
		// The file is read only here; later edits change the in-memory document, not the file.
		d2oDocument = FileHelper.getXmlDocument(d2oCfgFile);
	}

	public void addListener(ModelListener listener) {
		listeners.add(listener);
	}

	/**
	 * None of the mutators in this class call this, so code that edits the document must fire the
	 * event itself; listeners run in the order they were added, and one added twice is notified
	 * twice.
	 */
	public void fireModelChanged(ModelEvent evt) {
		for (ModelListener listener : listeners) {
			listener.modelChanged(evt);
		}
	}

	public Document getD2oDocument() {
		return d2oDocument;
	}
	
	public Element getConfigE(){
		Element configE = null;
		// XPath is evaluated from the document node, so "config" matches the root element only
		// when the root is named config.
		configE = (Element)d2oDocument.selectSingleNode("config");
		return configE;
	}
	
	public Element getDatabaseE(){
		Element databaseE = null;
		databaseE = (Element)d2oDocument.selectSingleNode("config/database");
		return databaseE;
	}
	
	public Element getDriverE(){
		Element driverE = null;
		driverE = (Element)d2oDocument.selectSingleNode("config/database/driver");
		return driverE;
	}
	
	/**
	 * A missing driver element makes this a silent no-op rather than creating the element.
	 */
	public void setDriver(String driver){
		Element driverE = getDriverE();
		if(driverE != null){
			driverE.setText(driver);
		}
	}
	
	/**
	 * An absent element and an element with empty text both yield "", so callers cannot tell them
	 * apart.
	 */
	public String getDriver(){
		Element driverE = getDriverE();
		if(driverE != null){
			return driverE.getText();
		}else{
			return "";
		}
	}
	
	public Element getUrlE(){
		Element urlE = null;
		urlE = (Element)d2oDocument.selectSingleNode("config/database/url");
		return urlE;
	}
	
	public void setUrl(String url){
		Element urlE = getUrlE();
		if(urlE != null){
			urlE.setText(url);
		}
	}
	
	public String getUrl(){
		Element urlE = getUrlE();
		if(urlE != null){
			return urlE.getText();
		}else{
			return "";
		}
	}
	
	public Element getUserE(){
		Element userE = null;
		userE = (Element)d2oDocument.selectSingleNode("config/database/user");
		return userE;
	}
	
	public void setUser(String user){
		Element userE = getUserE();
		if(userE != null){
			userE.setText(user);
		}
	}
	
	public String getUser(){
		Element userE = getUserE();
		if(userE != null){
			return userE.getText();
		}else{
			return "";
		}
	}
	
	public Element getPasswordE(){
		Element passwordE = null;
		passwordE = (Element)d2oDocument.selectSingleNode("config/database/password");
		return passwordE;
	}
	
	public void setPassword(String password){
		Element passwordE = getPasswordE();
		if(passwordE != null){
			passwordE.setText(password);
		}
	}
	
	public String getPassword(){
		Element passwordE = getPasswordE();
		if(passwordE != null){
			return passwordE.getText();
		}else{
			return "";
		}
	}
	
	public Element getSchemaE(){
		Element schemaE = null;
		schemaE = (Element)d2oDocument.selectSingleNode("config/database/schema");
		return schemaE;
	}
	
	public void setSchema(String schema){
		Element schemaE = this.getSchemaE();
		if(schemaE != null){
			schemaE.setText(schema);
		}
	}
	
	public String getSchema(){
		Element schemaE = this.getSchemaE();
		if(schemaE != null){
			return schemaE.getText();
		}else{
			return "";
		}
	}
	
	public Element getCatalogE(){
		Element catalogE = null;
		catalogE = (Element)d2oDocument.selectSingleNode("config/database/catalog");
		return catalogE;
	}
	
	public void setCatalog(String catalog){
		Element catalogE = this.getCatalogE();
		if(catalogE != null){
			catalogE.setText(catalog);
		}
	}
	
	public String getCatalog(){
		Element catalogE = this.getCatalogE();
		if(catalogE != null){
			return catalogE.getText();
		}else{
			return "";
		}
	}
	
	public Element getTypesE(){
		Element typesE = null;
		typesE = (Element)d2oDocument.selectSingleNode("config/database/types");
		return typesE;
	}
	
	/**
	 * Returns an empty array when the types element is missing or has no type children; texts are
	 * not trimmed, unlike getIgnoreTables.
	 */
	public String[] getTypes(){
		List<String> typeList = new ArrayList<String>();
		Element typesE = this.getTypesE();
		if(typesE != null){
			List<Element> typeElementList = typesE.selectNodes("type");
			for(Element type : typeElementList){
				typeList.add(type.getText());
			}
		}
		return (String[]) typeList.toArray(new String[0]);
	}
	
	/**
	 * Drops only the type children and keeps the types element, so addType can append to it
	 * afterwards.
	 */
	public void delTypes(){
		Element typesE = this.getTypesE();
		if(typesE != null){
			List<Element> typeElementList = typesE.selectNodes("type");
			for(Element typeE : typeElementList){
				typesE.remove(typeE);
			}
		}
	}
	
	/**
	 * Appends without checking for duplicates: adding the same name twice gives two type elements.
	 */
	public void addType(String type){
		Element typesE = this.getTypesE();
		if(typesE != null){
			this.addChildElement(typesE, "type", type);
		}
	}
	
	public Element getNameConverterE(){
		Element nameConverterE = null;
		nameConverterE = (Element)d2oDocument.selectSingleNode("config/nameConverter");
		return nameConverterE;
	}
	
	public void setNameConverter(String nameConverter){
		Element nameConverterE = this.getNameConverterE();
		if(nameConverterE != null){
			nameConverterE.setText(nameConverter);
		}
	}
	
	public Element getIgnoreE(){
		Element ignoreE = null;
		ignoreE = (Element)d2oDocument.selectSingleNode("config/ignore");
		return ignoreE;
	}
	
	public List<String> getIgnoreTables(){
		List<String> ignoreTableList = new ArrayList<String>();
		// config/ignore must exist here, as its result is used without a null check. Texts are
		// trimmed, so a table written as " a " comes back as "a".
		List<Element> tableElementList = this.getIgnoreE().selectNodes("table");
		for(Element table : tableElementList){
			ignoreTableList.add(table.getTextTrim());
		}
		return ignoreTableList;
	}
	
	public void addIgnoreTable(String table){
		Element ignoreE = this.getIgnoreE();
		if(ignoreE != null){
			this.addChildElement(ignoreE, "table", table);
		}
	}
	
	public void delIgnoreTables(){
		Element ignoreE = this.getIgnoreE();
		if(ignoreE != null){
			List<Element> tableElementList = ignoreE.selectNodes("table");
			for(Element tableE : tableElementList){
				ignoreE.remove(tableE);
			}
		}
	}
	
	/**
	 * Appends in array order with no duplicate check; callers replace the list by calling
	 * delIgnoreTables first.
	 */
	public void addIgnoreTables(String[] ignoreArray){
		Element ignoreE = this.getIgnoreE();
		if(ignoreE != null){
			for(String table : ignoreArray){
				this.addChildElement(ignoreE, "table", table);
			}
		}
	}
	
	public Element getIncludeE(){
		Element includeE =  null;
		includeE = (Element) d2oDocument.selectSingleNode("config/include");
		return includeE;
	}
	
	public void addIncludeTable(String table){
		Element includeE = this.getIncludeE();
		if(includeE != null){
			this.addChildElement(includeE, "table", table);
		}
	}
	
	/**
	 * Like addIgnoreTables but under config/include.
	 */
	public void addInlcudeTables(String[] InlcudeArray){
		Element includeE = this.getIncludeE();
		if(includeE != null){
			for(String table : InlcudeArray){
				this.addChildElement(includeE, "table", table);
			}
		}
	}
	
	public Element getMappingE(){
		Element mappingE = null;
		mappingE = (Element)d2oDocument.selectSingleNode("config/mapping");
		return mappingE;
	}
	
	/**
	 * Removes every oneToOne child of config/mapping. If any match, config/mapping exists, so
	 * mappingE is non-null whenever the loop body runs.
	 */
	public void delOneToOneList(){
		Element mappingE = this.getMappingE();
		List<Element> list = d2oDocument.selectNodes("config/mapping/oneToOne");
		for(Element tmp : list){
			mappingE.remove(tmp);
		}
	}
	
	public void delOneToManyList(){
		Element mappingE = this.getMappingE();
		List<Element> list = d2oDocument.selectNodes("config/mapping/oneToMany");
		for(Element tmp : list){
			mappingE.remove(tmp);
		}
	}
	
	public void delManyToOneList(){
		Element mappingE = this.getMappingE();
		List<Element> list = d2oDocument.selectNodes("config/mapping/manyToOne");
		for(Element tmp : list){
			mappingE.remove(tmp);
		}
	}
	
	public void delRelationTableList(){
		Element mappingE = this.getMappingE();
		List<Element> list = d2oDocument.selectNodes("config/mapping/relationTable");
		for(Element tmp : list){
			mappingE.remove(tmp);
		}
	}
	
	/**
	 * Builds one oneToOne entry, for example table "T", concept "C", keys {"id"}, no ignores, map
	 * {"nm" to "name"} gives a oneToOne element with name="T" and concept="C", holding a
	 * primaryKey/column with seq="1" name="id" and a column name="nm" containing a relation with
	 * name="name".
	 */
	public void addOneToOne(String table, String cpt, String[] primaryKeys, String[] ignores, Map<String, String> colMap){
		Element mappingE = this.getMappingE();
		if(mappingE != null){
			Element oneToOneE = this.addChildElement(mappingE, "oneToOne", null);
			this.addAttribute(oneToOneE, "name", table);
			this.addAttribute(oneToOneE, "concept", cpt);
			// primaryKeys and ignores must be non-null; an empty array leaves out the wrapper
			// element entirely.
			if(primaryKeys.length > 0){
				Element primaryKeyE = this.addChildElement(oneToOneE, "primaryKey", null);
				int i = 0;
				for(String primaryKey : primaryKeys){
					Element columnE = this.addChildElement(primaryKeyE, "column", null);
					// seq is 1-based and follows array order, so keys {"a","b"} get seq "1" and
					// "2".
					this.addAttribute(columnE, "seq", String.valueOf(i+1));
					this.addAttribute(columnE, "name", primaryKey);
					i++;
				}
			}
			if(ignores.length > 0){
				Element ignoreE = this.addChildElement(oneToOneE, "ignore", null);
				for(String ignore : ignores){
					Element columnE = this.addChildElement(ignoreE, "column", null);
					this.addAttribute(columnE, "name", ignore);
				}
			}
			// Column elements follow the map's key iteration order, so a LinkedHashMap keeps the
			// caller's order.
			for(String column : colMap.keySet()){
				Element colE = this.addChildElement(oneToOneE, "column", null);
				this.addAttribute(colE, "name", column);
				String attribute = colMap.get(column);
				Element relationE = this.addChildElement(colE, "relation", null);
				this.addAttribute(relationE, "name", attribute);
			}
		}
	}
	
	/**
	 * cptMap maps each concept name to its discriminator value; colMap maps each column to a list
	 * of concept-to-relation maps.
	 */
	public void addOneToMany(String table, Map<String, String> cptMap, String[] primaryKeys, String[] ignores, 
			Map<String, List<Map<String, String>>> colMap, String distype, String discriminator){
		Element mappingE = this.getMappingE();
		if(mappingE != null){
			Element oneToManyE = this.addChildElement(mappingE, "oneToMany", null);
			this.addAttribute(oneToManyE, "name", table);
			this.addAttribute(oneToManyE, "discriminator", discriminator);
			this.addAttribute(oneToManyE, "discriminator-type", distype);
			for(String cpt : cptMap.keySet()){
				Element cE = this.addChildElement(oneToManyE, "concept", null);
				this.addAttribute(cE, "name", cpt);
				this.addAttribute(cE, "discriminator-value", cptMap.get(cpt));
			}
			if(primaryKeys.length > 0){
				Element primaryKeyE = this.addChildElement(oneToManyE, "primaryKey", null);
				int i = 0;
				for(String primaryKey : primaryKeys){
					Element columnE = this.addChildElement(primaryKeyE, "column", null);
					this.addAttribute(columnE, "seq", String.valueOf(i+1));
					this.addAttribute(columnE, "name", primaryKey);
					i++;
				}
			}
			if(ignores.length > 0){
				Element ignoreE = this.addChildElement(oneToManyE, "ignore", null);
				for(String ignore : ignores){
					Element columnE = this.addChildElement(ignoreE, "column", null);
					this.addAttribute(columnE, "name", ignore);
				}
			}
			// Each pair in each list map becomes one concept child. For example, column "k" with
			// [{A:"a"},{B:"b"}] yields a column named "k" holding concept A with relation "a" and
			// concept B with relation "b".
			for(String column : colMap.keySet()){
				Element columnE = this.addChildElement(oneToManyE, "column", null);
				this.addAttribute(columnE, "name", column);
				List<Map<String, String>> relationList = colMap.get(column);
				for(Map<String, String> map : relationList){
					for(String cpt : map.keySet()){
						String relation = map.get(cpt);
						Element conceptE = this.addChildElement(columnE, "concept", null);
						this.addAttribute(conceptE, "name", cpt);
						this.addAttribute(conceptE, "relation", relation);
					}
				}
			}
		}
	}

	
	/**
	 * Each map entry becomes a table element under one manyToOne element for concept cpt, with the
	 * same primary key, ignore and column layout as addOneToOne.
	 */
	public void addManyToOne(String cpt, Map<String, ManyToOneTable> manyToOneMap){
		Element mappingE = this.getMappingE();
		if(mappingE != null){
			Element manyToOneE = this.addChildElement(mappingE, "manyToOne", null);
			this.addAttribute(manyToOneE, "concept", cpt);
			// Keys are snapshotted in iteration order; the first one is marked master="true". For
			// example, with a LinkedHashMap of tables X then Y, only X is master.
			String[] tables = manyToOneMap.keySet().toArray(new String[0]);
			for(int i=0; i<tables.length; i++){
				String table = tables[i];
				Element tableE = this.addChildElement(manyToOneE, "table", null);
				this.addAttribute(tableE, "name", table);
				if(i == 0){
					this.addAttribute(tableE, "master", "true");
				}
				// Each ManyToOneTable's getPrimaryKeys, getIgnores and getColMap must return
				// non-null values.
				String[] primaryKeys = manyToOneMap.get(table).getPrimaryKeys().toArray(new String[0]);
				if(primaryKeys.length > 0){
					Element primaryKeyE = this.addChildElement(tableE, "primaryKey", null);
					int j = 0;
					for(String primaryKey : primaryKeys){
						Element columnE = this.addChildElement(primaryKeyE, "column", null);
						this.addAttribute(columnE, "seq", String.valueOf(j+1));
						this.addAttribute(columnE, "name", primaryKey);
						j++;
					}
				}
				String[] ignores = manyToOneMap.get(table).getIgnores().toArray(new String[0]);
				if(ignores.length > 0){
					Element ignoreE = this.addChildElement(tableE, "ignore", null);
					for(String ignore : ignores){
						Element columnE = this.addChildElement(ignoreE, "column", null);
						this.addAttribute(columnE, "name", ignore);
					}
				}
				Map<String, String> colMap = manyToOneMap.get(table).getColMap();
				for(String column : colMap.keySet()){
					Element colE = this.addChildElement(tableE, "column", null);
					this.addAttribute(colE, "name", column);
					String attribute = colMap.get(column);
					Element relationE = this.addChildElement(colE, "relation", null);
					this.addAttribute(relationE, "name", attribute);
				}
			}
		}
	}
	
	/**
	 * Only the keys of referTableMap are read; each becomes a foreignKey element, and the values
	 * are ignored.
	 */
	public void addRelationTable(String relationTable, Map<String, Object> referTableMap){
		Element mappingE = this.getMappingE();
		if(mappingE != null){
			Element relationTableE = this.addChildElement(mappingE, "relationTable", null);
			this.addAttribute(relationTableE, "name", relationTable);
			for(String referTable : referTableMap.keySet()){
				Element fKeyE = this.addChildElement(relationTableE, "foreignKey", null);
				this.addAttribute(fKeyE, "name", referTable);
			}
		}
	}
	
	/**
	 * The new element is returned even when parentE is null, in which case it stays detached. A
	 * null text adds no text node.
	 */
	public Element addChildElement(Element parentE, String tagName, String text){
		Element childE = this.createElement(tagName, text);
		if(parentE != null){
			parentE.add(childE);
		}
		return childE;
	}
	
	public Element createElement(String tagName, String text){
		Element element = DocumentHelper.createElement(tagName);
		if(text != null){
			element.setText(text);
		}
		return element;
	}
	
	/**
	 * parentE must be non-null, since the attribute is both created for it and added to it.
	 */
	public Attribute addAttribute(Element parentE, String attributeName, String attributeValue){
		Attribute attribute = DocumentHelper.createAttribute(parentE, attributeName, attributeValue);
		parentE.add(attribute);
		return attribute;
	}
	
	/**
	 * The LinkedHashSet drops repeats and keeps first-seen order: oneToOne concepts, then
	 * oneToMany concept names, then manyToOne concepts. For example, "U" under both oneToOne and
	 * manyToOne appears once, in the oneToOne position. config/mapping must exist.
	 */
	public Set<String> getMappingConcepts(){
		Set<String> concepts = new LinkedHashSet<String>();
		Element mappingE = this.getMappingE();
		List<Element> oneToOneEList = mappingE.selectNodes("oneToOne");
		for(Element oneToOneE : oneToOneEList){
			concepts.add(oneToOneE.attributeValue("concept"));
		}
		List<Element> conceptEList = mappingE.selectNodes("oneToMany/concept");
		for(Element cE : conceptEList){
			concepts.add(cE.attributeValue("name"));
		}
		List<Element> manyToOneEList = mappingE.selectNodes("manyToOne");
		for(Element manyToOneE : manyToOneEList){
			concepts.add(manyToOneE.attributeValue("concept"));
		}
		return concepts;
	}
	
	/**
	 * Returns the first direct child of config named datatype, or null if there is none.
	 */
	public Element getDatatypeE(){
		return this.getConfigE().element("datatype");
	}
	
	/**
	 * Replaces all type children with new ones built from each input's attributes. For example, an
	 * input carrying x5type="s" and dbtype="V" becomes a type element with name="V" and text "s".
	 * The input elements themselves are not attached.
	 */
	public void resetDatatypeE(List<Element> typeEList){
		Element datatypeE = this.getDatatypeE();
		if(datatypeE != null){
			List<Element> oldTypeEList = datatypeE.elements("type");
			for(Element oldTypeE : oldTypeEList){
				datatypeE.remove(oldTypeE);
			}
			for(Element typeE : typeEList){
				String x5type = typeE.attributeValue("x5type");
				String dbtype = typeE.attributeValue("dbtype");
				Element newTypeE = DocumentHelper.createElement("type");
				Attribute nameA = DocumentHelper.createAttribute(newTypeE, "name", dbtype);
				newTypeE.add(nameA);
				Text typeN = DocumentHelper.createText(x5type);
				newTypeE.add(typeN);
				datatypeE.add(newTypeE);
			}
		}
	}
}
