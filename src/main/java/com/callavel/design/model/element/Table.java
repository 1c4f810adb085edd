/*
 * Mapped table with a name, type and store type, its field mappings, indexes and single key and
 * discriminator children. The lookups scan their lists for the first entry with a matching name.
 * buildNewFieldMappings gives a table's full field list: it types untyped entries from the
 * concept's relations and, when asked, appends default mappings for relations no table or key
 * already covers. typedFieldMapping builds each such entry.
 */
package com.callavel.design.model.element;

import com.callavel.design.model.MDocument;
import com.callavel.design.model.Model;
import com.callavel.design.model.ModelParser;
import com.callavel.design.model.ModelUtil;
import com.callavel.studio.util.StudioConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 映射的表：&lt;table name="" type="owner-table|relation-table" store-type="table|view"&gt;，下有key、index、discriminator和字段映射(item)
 */
public class Table extends BaseMElement {
	private String name;
	private String type;
	private String storeType;
	private List<FieldMapping> fieldMappingList = new ArrayList<FieldMapping>();
	private List<Index> indexList = new ArrayList<Index>();
	private Key key;
	private Discriminator discriminator;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		setProperty("type", type);
	}

	public String getStoreType() {
		return storeType;
	}

	public void setStoreType(String storeType) {
		setProperty("storeType", storeType);
	}

	public List<FieldMapping> getFieldMappingList() {
		return fieldMappingList;
	}

	public List<Index> getIndexList() {
		return indexList;
	}

	public Key getKey() {
		return key;
	}

	public Discriminator getDiscriminator() {
		return discriminator;
	}

	/**
	 * Removes the current key child before adding the new one through BaseMElement's addChild.
	 */
	public void setKey(Key key) {
		if (this.key != null)
			removeChild(this.key);
		addChild(key);
	}

	public void setDiscriminator(Discriminator discriminator) {
		// Same replacement order as setKey: the old discriminator is removed first.
		if (this.discriminator != null)
			removeChild(this.discriminator);
		addChild(discriminator);
	}

	public FieldMapping getFieldMappingByField(String field) {
		for (FieldMapping fm : fieldMappingList) {
			// An entry without a field never matches, so a null argument finds nothing.
			if (fm.getField() != null && fm.getField().equals(field))
				return fm;
		}
		return null;
	}

	public FieldMapping getFieldMappingByRelation(String relation) {
		for (FieldMapping fm : fieldMappingList) {
			if (fm.getRelation() != null && fm.getRelation().equals(relation))
				return fm;
		}
		return null;
	}

	public Index getIndexMappingByName(String name) {
		for (Index index : indexList) {
			if (index.getName() != null && index.getName().equals(name))
				return index;
		}
		return null;
	}

	/**
	 * 表的全部字段映射
	 * @param withDefault 是否加上概念中没有映射的关系的默认映射(字段名为关系名)，主表用
	 */
	public List<FieldMapping> buildNewFieldMappings(boolean withDefault) {
		// Works on a copy, so replacing or appending entries never changes fieldMappingList.
		List<FieldMapping> result = new ArrayList<FieldMapping>(fieldMappingList);
		// Without defaults, or for a table not directly under a Mapping, the copy of the explicit
		// mappings is all that is returned.
		if (!withDefault || !(getParentMElement() instanceof Mapping))
			return result;
		Mapping mapping = (Mapping) getParentMElement();
		MDocument doc = mapping.getOwnerMDocument();
		// A mapping with no document gets its model by parsing the model name from the configured
		// business path instead.
		Model model = doc != null ? doc.getOwnerModel() : ModelParser.parseModel(StudioConfig.getBIZPath(), mapping.getOwnerModelName());
		Concept concept = model.findConcept(mapping.getConcept());
		if (concept == null)
			return result;
		// mapping设计页添加的基本类型映射不写类型(同设计页的显示)，取关系的类型
		for (int i = 0; i < result.size(); i++) {
			FieldMapping fm = result.get(i);
			HasRelation hr = concept.getHasRelation(fm.getRelation());
			// Only untyped entries whose relation the concept has are replaced; all others stay as
			// they are.
			if ((fm.getType() == null || fm.getType().equals("")) && hr != null)
				result.set(i, typedFieldMapping(fm.getRelation(), fm.getField(), hr));
		}
		// Collects names already covered by any table of the mapping, not only this one.
		Set<String> mapped = new HashSet<String>();
		for (Table t : mapping.getTableList()) {
			for (FieldMapping fm : t.getFieldMappingList())
				mapped.add(fm.getRelation());
		}
		if (key != null && key.getField() != null) {
			// Key fields are comma-separated; e.g., "fID, fVersion" adds fID and fVersion.
			for (String f : key.getField().split(","))
				mapped.add(f.trim());
		}
		if (concept.getKeys() != null) {
			// Concept keys are split on colons instead of commas.
			for (String f : concept.getKeys().split(":"))
				mapped.add(f.trim());
		}
		// E.g., concept relations fID, fName and fAge, with fName mapped and key fID, append only
		// fAge with field fAge.
		for (HasRelation hr : concept.getHasRelationList()) {
			String name = hr.getLocalName();
			if (name == null || mapped.contains(name))
				continue;
			result.add(typedFieldMapping(name, name, hr));
		}
		return result;
	}

	private FieldMapping typedFieldMapping(String relation, String field, HasRelation hr) {
		String dataType = hr.getRelationAdapter().getDataType();
		FieldMapping fm = new FieldMapping();
		fm.setRelation(relation);
		fm.setField(field);
		// Non-base types, such as a concept name, are mapped as String.
		fm.setType(ModelUtil.isBaseType(dataType) ? dataType : "String");
		// The parent is set, but the entry is not added to fieldMappingList.
		fm.setParentMElement(this);
		return fm;
	}
}
