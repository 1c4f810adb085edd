/*
 * Maps a relation, tagged with refType RELATION, to a field name and a type, all kept as text.
 * getTagName returns the fixed name "item" instead of the one ModelUtil would derive from the
 * class name.
 */
package com.callavel.design.model.element;

import com.callavel.design.model.annotation.ValidateConfig;

/**
 * 关系到字段的映射，xml中是表下的&lt;item relation="" field="" type=""/&gt;
 */
public class FieldMapping extends BaseMElement {
	@ValidateConfig(refType = "RELATION")
	private String relation;
	private String field;
	private String type;

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		setProperty("relation", relation);
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		setProperty("field", field);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		setProperty("type", type);
	}

	public String getTagName() {
		return "item";
	}
}
