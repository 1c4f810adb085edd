/*
 * Holds the storage mapping for one named concept: the concept name, fixed at construction, an
 * optional parent concept name, a primary key configuration with any further slave keys, an
 * optional discriminator and a set of relation mappings keyed by relation name in the order they
 * were first added.
 */
package com.callavel.d2o.mapping;

import com.callavel.d2o.config.PKConfigure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 概念到存储的映射
 */
public class ConceptMapping {
	// 概念名
	private String concept = null;
	// 父概念名
	private String superConcept = null;
	private PKConfigure primarykey = null;
	private List<PKConfigure> slavePrimaryKeys = new ArrayList<PKConfigure>();
	/**
	 * LinkedHashMap keyed by relation name; re-adding an existing name replaces the mapping but
	 * keeps its original position in iteration order.
	 */
	private Map<String, RelationMapping> relations = new LinkedHashMap<String, RelationMapping>();
	private DiscriminatorMapping discrim = null;

	public ConceptMapping(String concept) {
		this.concept = concept;
	}

	public DiscriminatorMapping getDiscrim() {
		return discrim;
	}

	public void setDiscrim(DiscriminatorMapping discrim) {
		this.discrim = discrim;
	}

	public PKConfigure getPrimarykey() {
		return primarykey;
	}

	public void setPrimarykey(PKConfigure primarykey) {
		this.primarykey = primarykey;
	}

	/**
	 * Returns the map's live values view, so it reflects later addRelation calls.
	 */
	public Collection<RelationMapping> getRelations() {
		return this.relations.values();
	}

	/**
	 * A null mapping is silently ignored; the key is read once here, so renaming the relation
	 * afterwards does not re-key it.
	 */
	public void addRelation(RelationMapping mapping) {
		if (mapping != null)
			this.relations.put(mapping.getRelation(), mapping);
	}

	public List<PKConfigure> getSlavePrimaryKey() {
		return this.slavePrimaryKeys;
	}

	/**
	 * Appends without checks, so null and duplicate entries are kept; getSlavePrimaryKey returns
	 * this same list.
	 */
	public void addSlavePrimaryKey(PKConfigure configure) {
		this.slavePrimaryKeys.add(configure);
	}

	public String getSuperConcept() {
		return superConcept;
	}

	public void setSuperConcept(String superConcept) {
		this.superConcept = superConcept;
	}

	public String getConcept() {
		return this.concept;
	}
}
