/*
 * Holds the mapping editor's model of one XML mapping document, built on the DOM that
 * BizDocDataModel keeps. Each mapping holds tables, and each table holds keys, field mappings,
 * indexes and discriminators; stores are separate children that match a mapping by name. Many
 * edits act on the current mapping or current table picked in the UI, and they do nothing or
 * return null when that selection is null. Most edits set the dirty flag, which the editor polls
 * to show unsaved changes. Callers send change events to the registered listeners through
 * fireEvent.
 */
package com.callavel.studio.ui.editors.mapping;

import com.callavel.design.model.ModelParser;
import com.callavel.design.model.element.Discriminator;
import com.callavel.design.model.element.FieldMapping;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Index;
import com.callavel.design.model.element.Key;
import com.callavel.design.model.element.Mapping;
import com.callavel.design.model.element.Store;
import com.callavel.design.model.element.Table;
import com.callavel.studio.ui.editors.BizDocDataModel;
import com.callavel.studio.ui.editors.DataModelChangedEvent;
import com.callavel.studio.ui.editors.EditorDataModelChangedListener;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The child, store and dirty-flag operations used here (addChild, removeChild, getStoreList,
 * getMappingList, setDirty) are inherited from BizDocDataModel.
 */
public class MappingDataModel extends BizDocDataModel {
	/**
	 * 事件监听列表
	 */
	private List<EditorDataModelChangedListener> listeners = new ArrayList<EditorDataModelChangedListener>();
	
	/**
	 * Counts per instance and starts at 0, so the first addTable call on a new model names its
	 * table "table_0" and the next "table_1".
	 */
	private int tableCounter = 0;
	
	public List<EditorDataModelChangedListener> getListeners() {
		return listeners;
	}

	public void setListeners(List<EditorDataModelChangedListener> listeners) {
		this.listeners = listeners;
	}

	/**
	 * loadDocument catches its own parse errors and returns an empty document, so this catch only
	 * sees failures outside parsing.
	 */
	public MappingDataModel(String filePath,boolean extSpace) {
		super(extSpace);
		try {
			this.setFileName(filePath);
			this.setXmlDocument(loadDocument());
			this.setFileName(filePath);
		} catch (Exception e) {
			LogUtil.debug("Mapping设计器："+e.getMessage());
			e.printStackTrace();
		}

	}
	
	public MappingDataModel(boolean extSpace) {
		super(extSpace);
	}

	/**
	 * Searches linearly by name and returns the first match, or null. concept must not be null
	 * because equals is called on it.
	 */
	public Store getStore(String concept){
		List<Store> stores = this.getStoreList();
		for(Store store: stores){
			if(concept.equals(store.getName()))
				return store;
		}
		return null;
	}
	
	public void addStore(String concept){
		Store pStore = new Store();
		pStore.setName(concept);
		// Index 0 puts the new store before all other children. Duplicate names are not checked.
		this.addChild(0, pStore);
		this.setDirty(true);
	}
	
	public void deleteStore(String concept){
		List<Store> stores = this.getStoreList();
		Store tmpStore = null;
		// Only the first store with a matching name is removed.
		for(Store pStore : stores){
			if(concept.equals(pStore.getName())){
				tmpStore = pStore;
				break;
			}
		}
		if(tmpStore != null){
			this.removeChild(tmpStore);
			this.setDirty(true);
		}
	}

	public void updateStore(String oldConcept, String newConcept){
		List<Store> stores = this.getStoreList();
		// Renames every store whose name matches, not just the first one.
		for(Store pStore : stores){
			if(oldConcept.equals(pStore.getName())){
				pStore.setName(newConcept);
				this.setDirty(true);
			}
		}
	}

	public void addEditorDataModelChangedListener(
			EditorDataModelChangedListener listener) {
		listeners.add(listener);
	}

	public void fireEvent(DataModelChangedEvent event) {
		// Listeners run in the order they were added, on the caller's thread. An exception thrown
		// by one listener stops the ones after it.
		for (EditorDataModelChangedListener listener : listeners) {
			listener.dataModelChanged(event);
		}
	}
	
	private String moduleName;
	
	public String getModuleName() {
		return moduleName;
	}

	public Mapping addMapping(String name,String storeType, String tableName, String field, String type){
		Mapping map = new Mapping();
		map.setConcept(name);
		Table mapTable = new Table();
		mapTable.setName(tableName);
		mapTable.setType(storeType);
		// A key is added only when field is neither null nor empty. For example,
		// addMapping("Order","owner-table","T_ORDER","",null) makes a table with no key.
		if(field != null && !field.equals("")) {
			Key mapTableKey = new Key();
			mapTableKey.setField(field);
			mapTableKey.setType(type);
			mapTable.addChild(mapTableKey);
		}
		map.addChild(mapTable);
		this.addChild(map);
		this.setDirty(true);
		return map;
	}
	
	/**
	 * Clearing the selection makes later current-based edits no-ops instead of changing a mapping
	 * that has been removed.
	 */
	void detachMapping(Mapping map){
		this.removeChild(map);
		this.setCurrentMapping(null);
		this.setCurrentTable(null);
	} 
	
	/**
	 * The mapping and the store with the same name are removed independently, so either one may be
	 * missing.
	 */
	public void deleteMapping(String concept){
		//删除mapping
		Mapping delTarget = this.findMappingByName(concept);
		if (delTarget != null){
			this.detachMapping(delTarget);
		}		
		// 删除store
		this.deleteStore(concept);
	}
	
	public void modifyMappingName(String oldConcept, String newConcept){
		// Returns early when the names are equal or no mapping matches. A store named oldConcept
		// is not renamed here; updateStore does that.
		if(oldConcept.equals(newConcept))
			return;
		
		Mapping tmpMapping = this.findMappingByName(oldConcept);
		if(tmpMapping == null)
			return;
		
		tmpMapping.setProperty("concept", newConcept);
		this.setDirty(true);
	}
	
	public Mapping findMappingByName(String mappingName) {
		// The lookup matches on the "concept" property, which setConcept and modifyMappingName
		// write.
		return (Mapping)this.findChildByProperty("concept", mappingName);
	}
	
	public void deleteMappingRelation(String concept, String relation){
		Mapping tmpMapping  = this.findMappingByName(concept);
		if(tmpMapping == null)
			return;
		
		for(Table table : this.tablesOf(tmpMapping)){
			for(FieldMapping field : table.getFieldMappingList()){
				if(field.getRelation().equals(relation)){
					table.removeChild(field);
					return;
				}
			}
		}
	}

	public void modifyRelationName(String oldName, String newName){
		List<FieldMapping> fieldList = this.findRelationByName(oldName);
		for(FieldMapping tmpFieldMapping : fieldList){
			if(tmpFieldMapping.getRelation().equals(oldName))
				tmpFieldMapping.setRelation(newName);
		}			
	}
	
	/**
	 * 查找到所有relation为名的fieldmapping
	 */
	public List<FieldMapping> findRelationByName(String name){
		// Walks every table of every mapping, so the result covers the whole file and keeps
		// document order.
		List<FieldMapping> retList = new ArrayList<FieldMapping>();
		for(Mapping map : this.getMappingList()){
			for(Table table : map.getTableList()){
				for(FieldMapping field : table.getFieldMappingList()){
					if(field.getRelation().equals(name))
						retList.add(field);
				}
			}
		}
		return retList;
	}
	
	private List<Table> tablesOf(Mapping mapping){
		if(mapping == null)
			return null;
		return new ArrayList<Table>();
	}
	
	public Table addTable(String storeType){
		if(getCurrentMapping() == null) return null;
		// The counter is read and then incremented, so each call gets a new suffix even if the
		// table is later deleted.
		String tableName ="table_"+tableCounter++;
		
		Table table = new Table();
		table.setName(tableName);
		table.setType(storeType);
		getCurrentMapping().addChild(table);
		
		// Each generated table gets a default String key on field "fID", the same default
		// addMapping(String) gives its owner table.
		Key mapTableKey = new Key();
		mapTableKey.setField("fID");
		mapTableKey.setType("String");
		table.addChild(mapTableKey);	
		
		
		this.setDirty(true);
		return table;
	}
	
	/**
	 * Creates a mapping whose owner-table has the same name as the concept and a String key "fID".
	 * For concept "Order", the table is named "Order" with type "owner-table".
	 */
	public Mapping addMapping(String concept){
		Mapping mapping = new Mapping();
		mapping.setConcept(concept);
		this.addChild(mapping);

		Table oTable = new Table();
		oTable.setName(concept);
		oTable.setType("owner-table"); 
		mapping.addChild(oTable);
		
		Key key = new Key();
		key.setField("fID");
		key.setType("String");
		oTable.addChild(key);
		
		this.setDirty(true);
		return mapping;
	} 
	
	public void deleteTable(Table table){
		if(getCurrentMapping() == null) return;
		// Removes the table only from the current mapping.
		getCurrentMapping().removeChild(table);
		this.setDirty(true);
	}
	
	public FieldMapping addFieldMapping(String relation, String field, String type){
		if(getCurrentTable() == null) return null;
		FieldMapping fm = new FieldMapping();
		fm.setRelation(relation);
		fm.setField(field);
		fm.setType(type);
		getCurrentTable().addChild(fm);
		this.setDirty(true);
		return fm;
	}
	
	public Index addIndexMapping(String name, String fields, String unique){
		if(getCurrentTable() == null) return null;
		Index fm = new Index();
		fm.setName(name);
		fm.setFields(fields);
		// The unique flag is stored as the index's type.
		fm.setType(unique);
		getCurrentTable().addChild(fm);
		this.setDirty(true);
		return fm;
	}

	public void deleteFieldMapping(FieldMapping fm){
		if(getCurrentTable() == null) return;
		getCurrentTable().removeChild(fm);
		this.setDirty(true);
	}

	public void deleteIndexMapping(Index index){
		if(getCurrentTable() == null) return;
		getCurrentTable().removeChild(index);
		this.setDirty(true);
	}
	public List<Table> getAllTableInCurrentFile(){
		// Returns a new list that gathers the tables of all mappings in document order.
		List<Table> tables  = new ArrayList<Table>();
		for(Mapping mapping : this.getMappingList()){
			tables.addAll(mapping.getTableList());
		}		
		return tables;
	}
	
	public List<FieldMapping> findRelationMappping(String relation){		
		List<FieldMapping> retlist = new ArrayList<FieldMapping>();		
		// Reads the field directly, so currentMapping must be set before this is called. Only the
		// current mapping's tables are searched.
		for (Table table : currentMapping.getTableList()){
			for (FieldMapping fieldmapping : table.getFieldMappingList()){
				if (fieldmapping.getRelation().equals(relation)){
					retlist.add(fieldmapping);
				}
			}
		}
		return retlist;
	}
	
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}


	/**
	 * 当前Mapping
	 */
	private Mapping currentMapping;
	public Mapping getCurrentMapping() {
		return currentMapping;
	}
	public void setCurrentMapping(Mapping currentMapping) {
		this.currentMapping = currentMapping;
	}

	/**
	 * 当前表
	 */
	private Table currentTable;
	public Table getCurrentTable() {
		return currentTable;
	}

	public void setCurrentTable(Table currentTable) {
		this.currentTable = currentTable;
	}
	
	/**
	 * 当前字段
	 */
	private FieldMapping currentFieldMapping;
	public FieldMapping getCurrentFieldMapping() {
		return currentFieldMapping;
	}

	public void setCurrentFieldMapping(FieldMapping currentFieldMapping) {
		this.currentFieldMapping = currentFieldMapping;
	}
	
	/**
	 * 装载文档
	 */
	private Document loadDocument() {
		Document doc = null;
		Document loadDoc = null;
		DocumentBuilder docBulider = null;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			//不解析外部实体
			try {
				// Turning off external general and parameter entities stops the parser from
				// reading outside files. Parsers that don't support these features throw, and that
				// is ignored so loading still goes ahead.
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// 解析器不支持这些特性
			}
			docBuilderFactory.setExpandEntityReferences(false);
			docBulider = docBuilderFactory.newDocumentBuilder();
			String filePath = this.getFileName();
			// With extSpace set, the stored file name is resolved against the BIZ path before
			// parsing.
			if(extSpace){
				filePath = ModelParser.getRealPath(StudioConfig.getBIZPath(), filePath, true, true);
			}
			doc = docBulider.parse(filePath);
			loadDoc = doc;
		} catch (Exception e) {
			LogUtil.debug("Mapping设计器："+e.getMessage());
			//doc不存在或者读取doc失败的处理办法，新建doc
			loadDoc = docBulider.newDocument();
			Element eleRoot = loadDoc.createElement("model");
			eleRoot.setAttribute("xmlns", "http://www.callavel.com/model");
			loadDoc.appendChild(eleRoot);
		}
		return loadDoc;
	}
	
	public void updateFieldMappingProperty(String field,String propertyName ,String dbFieldName) {
		// Needs a current table. propertyName names the attribute to set on the matching field
		// mapping, and nothing happens if no field mapping matches field.
		FieldMapping fieldMapping = getCurrentTable().getFieldMappingByField(field); 
		if(fieldMapping != null){
			fieldMapping.setProperty(propertyName, dbFieldName);
			this.setDirty(true);
		}
	}
	
	//table,key,discriminator
	public void updateTableName(Table table ,String name) {
		if(table == null) return;
		table.setProperty("name", name);
		this.setDirty(true);
	}
	
	public void updateStoreType(Table table ,String type) {
		if(table == null) return;
		table.setProperty("storeType", type);
		this.setDirty(true);
	}
	
	public void updateKey(Table table,String name ,String type) {
		// A Key is created when the table has none, so the property is always set on an existing
		// key.
		if(table.getKey() == null){
			table.addChild(new Key());
		}
		table.getKey().setProperty(name, type);
		this.setDirty(true);
	}
	
	public void addDiscriminator(Table table,String field ,String value) {
		if(table == null) return;
		Discriminator discriminator = new Discriminator();
		// The discriminator is attached before its field and value are set.
		table.addChild(discriminator);
		discriminator.setField(field);
		discriminator.setValue(value);
		this.setDirty(true);
	}
	
	public void updateDiscriminator(Discriminator discriminator,String name ,String value) {
		if(discriminator == null) return;
		discriminator.setProperty(name, value);
		this.setDirty(true);
	}
	
	public void addKey(Table table, String field,String type){
		if(table != null){
			Key k = new Key();
			table.addChild(k);
			k.setField(field);
			k.setType(type);
		}
		this.setDirty(true);		
	}	
	
	/**
	 * Makes a store named after the current mapping exist when hasStore is true and be absent when
	 * it is false. For example, with concept "Order" and no "Order" store, true appends one;
	 * calling it again with true changes nothing.
	 */
	public void updateCurrentMappingStore(boolean hasStore) {
		if(getCurrentMapping() == null) return;
		String name = getCurrentMapping().getConcept();
		int index = -1;//index是-1表示不是store
		List<Store> storeList = this.getStoreList();
		for (int i = 0; i < storeList.size(); i++) {
			Store temp = storeList.get(i);
			if (temp.getName().equals(name)) {
				index = i;
				break;
			}
		}
		
		if(hasStore){
			if(index == -1){
				Store newStore = new Store();
				newStore.setName(name);
				// Unlike addStore, this appends the store at the end of the children.
				this.addChild(newStore);
				this.setDirty(true);
			}
		}else{
			if(index != -1){
				this.removeChild(storeList.get(index));
				this.setDirty(true);
			}
		}
		
	}
	
	public void moveElement(IMElement element,IMElement refElement){
		// Every model element links to its DOM node through the "ownerElement" user data. The node
		// is detached and then reinserted under the same parent, either before refElement's node
		// or at the end when refElement is null.
		Element ele = (Element) element.getUserData("ownerElement");
		Node parentNode = ele.getParentNode();
		parentNode.removeChild(ele);
		if(refElement != null){
			Element refEle = (Element) refElement.getUserData("ownerElement");
			parentNode.insertBefore(ele, refEle);
		}else{
			parentNode.appendChild(ele);
		}
		this.setDirty(true);
	}
	
}
