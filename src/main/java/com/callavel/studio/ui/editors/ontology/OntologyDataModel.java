/*
 * Keeps an ontology document's concepts, relation definitions and concept-to-relation links as
 * children of the BizDocDataModel base, and gives the editor find, add and delete operations over
 * them. Every add and delete here calls setDirty(true), which the editor part's dirty polling
 * picks up. Lookups scan all children for the first one of the wanted class whose "name" property
 * matches. Listeners live in a plain list and are called synchronously by fireEvent. setListeners
 * lets a rebuilt model reuse the same list.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.Label;
import com.callavel.design.model.element.Relation;
import com.callavel.studio.ui.editors.BizDocDataModel;
import com.callavel.studio.ui.editors.DataModelChangedEvent;
import com.callavel.studio.ui.editors.EditorDataModelChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 本体文件(*.ontology.m)的数据模型：概念和关系
 */
public class OntologyDataModel extends BizDocDataModel {
	/**
	 * 事件监听列表
	 */
	private List<EditorDataModelChangedListener> listeners = new ArrayList<EditorDataModelChangedListener>();

	public OntologyDataModel(boolean extSpace) {
		super(extSpace);
	}

	public List<EditorDataModelChangedListener> getListeners() {
		return listeners;
	}

	/**
	 * Swaps in the given list reference itself; OntologyEditorPart passes the previous model's
	 * list here so that registered listeners survive a model rebuild.
	 */
	public void setListeners(List<EditorDataModelChangedListener> listeners) {
		this.listeners = listeners;
	}

	public void addEditorDataModelChangedListener(EditorDataModelChangedListener listener) {
		listeners.add(listener);
	}

	/**
	 * Listeners are called in list order on the caller's thread; an exception from one listener
	 * stops the loop before the rest are called.
	 */
	public void fireEvent(DataModelChangedEvent event) {
		for (EditorDataModelChangedListener listener : listeners) {
			listener.dataModelChanged(event);
		}
	}

	/**
	 * 本文件中的概念
	 */
	public Concept findConcept(String name) {
		return (Concept) this.findChildByProperty(new String[] { "name" }, new String[] { name }, Concept.class);
	}

	/**
	 * 本文件中定义的关系
	 */
	public Relation findRelation(String name) {
		return (Relation) this.findChildByProperty(new String[] { "name" }, new String[] { name }, Relation.class);
	}

	/**
	 * Only the first name/value pair is compared. A null value returns null at once. When several
	 * children match, the first in getAllChild order wins.
	 */
	private Object findChildByProperty(String[] names, String[] values, Class cls) {
		if (values[0] == null)
			return null;
		for (Object child : this.getAllChild()) {
			if (cls.isInstance(child) && values[0].equals(((com.callavel.design.model.element.IMElement) child).getProperty(names[0])))
				return child;
		}
		return null;
	}

	/**
	 * 新建概念(带当前语言的标签)
	 */
	public Concept addConcept(String name, String label) {
		Concept concept = new Concept();
		concept.setName(name);
		// A null or empty label adds no Label child. Otherwise the label is tagged with the JVM
		// default locale string, for example "zh_CN".
		if (label != null && !label.equals(""))
			concept.addChild(new Label(Locale.getDefault().toString(), label));
		this.addChild(concept);
		this.setDirty(true);
		return concept;
	}

	public void deleteConcept(String name) {
		Concept concept = findConcept(name);
		if (concept != null) {
			this.removeChild(concept);
			this.setDirty(true);
		}
	}

	/**
	 * 新建关系定义
	 */
	public Relation addRelation(String name, String dataType, List<Label> labels) {
		Relation relation = new Relation();
		relation.setName(name);
		relation.setDataType(dataType);
		if (labels != null) {
			// Each label is rebuilt from its language and text, so the passed Label objects are
			// not themselves attached to the new relation.
			for (Label label : labels)
				relation.addChild(new Label(label.getLang(), label.getText()));
		}
		this.addChild(relation);
		this.setDirty(true);
		return relation;
	}

	public void deleteRelation(Relation relation) {
		this.removeChild(relation);
		this.setDirty(true);
	}

	/**
	 * 概念具有关系
	 */
	public HasRelation addHasRelation(Concept concept, String relation) {
		HasRelation hasRelation = new HasRelation();
		hasRelation.setRelation(relation);
		// The link is placed under the concept, not the document, and refers to the relation by
		// name only; nothing here checks that the relation is defined.
		concept.addChild(hasRelation);
		this.setDirty(true);
		return hasRelation;
	}

	public void deleteHasRelation(HasRelation hasRelation) {
		// Removes the link from whichever element currently holds it as a child.
		hasRelation.getParentMElement().removeChild(hasRelation);
		this.setDirty(true);
	}

	/**
	 * 本文件中所有使用了该关系的概念关系(has-relation)
	 */
	public List<HasRelation> findHasRelations(String relation) {
		List<HasRelation> result = new ArrayList<HasRelation>();
		for (Concept concept : getConceptList()) {
			for (HasRelation hr : concept.getHasRelationList()) {
				// The relation argument must not be null, since equals is called on it. Only
				// concepts returned by getConceptList are searched.
				if (relation.equals(hr.getRelation()))
					result.add(hr);
			}
		}
		return result;
	}
}
