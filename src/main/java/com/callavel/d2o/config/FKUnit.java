/*
 * One mapping target for a foreign key: the concepts on the referencing and referenced side, the
 * referenced table, a relation name, and an owner marker that starts as
 * FKConfigure.RELATION_OWNER_FK. setRelationOwner accepts any string, so the marker may hold a
 * value that matches neither FKConfigure constant.
 */
package com.callavel.d2o.config;

public class FKUnit {
	private String fkConcept = null;
	private String pkTable = null;
	private String pkConcept = null;
	private String relation = null;
	private String relationOwner = FKConfigure.RELATION_OWNER_FK;

	public String getFkConcept() {
		return fkConcept;
	}

	public void setFkConcept(String fkConcept) {
		this.fkConcept = fkConcept;
	}

	public String getPkConcept() {
		return pkConcept;
	}

	public void setPkConcept(String pkConcept) {
		this.pkConcept = pkConcept;
	}

	public String getPkTable() {
		return pkTable;
	}

	public void setPkTable(String pkTable) {
		this.pkTable = pkTable;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getRelationOwner() {
		return relationOwner;
	}

	public void setRelationOwner(String relationOwner) {
		this.relationOwner = relationOwner;
	}
}
