/*
 * An event carried from the design data model to its listeners. It holds an integer type code plus
 * either concept and relation names, old and new pairs for renames, or a source offset. Each
 * constructor fills only its own fields and leaves the rest null or 0. ActionEditor reads the type
 * and, for GOTOSOURCECODE, the position.
 */
package com.callavel.studio.ui.editors;

import java.util.EventObject;

public class DataModelChangedEvent extends EventObject {
	/**
	 * Starts at 0, which matches no constant, but every constructor sets it.
	 */
	private int eventType = 0;
	private String conceptName;
	private String newConceptName;
	private String relationName;
	private String newRelationName;
	/**
	 * Character offset in the source text; ActionEditor passes it to selectAndReveal for
	 * GOTOSOURCECODE.
	 */
	private int position;
	
	public static final int ADD = 1;//添加节点
	public static final int DATACHANGED = 2;//数据变化事件
	public static final int REMOVED = 3;//删除对象或联系
	public static final int STRUCTCHANGED = 4;//结构变化事件
	public static final int REFACTORY = 5;
	public static final int GOTOSOURCECODE = 6;
	public static final int SAVECODE = 7;
	
	public DataModelChangedEvent(Object source, String conceptName, String relationName, int eventType) {
		super(source);
		this.eventType = eventType;
		this.conceptName = conceptName;
		this.relationName = relationName;
	}
	/**
	 * Used for offset-based events such as GOTOSOURCECODE; the name fields stay null.
	 */
	public DataModelChangedEvent(Object source, int position, int eventType) {
		super(source);
		this.position = position;
		this.eventType = eventType;
	}	
	public DataModelChangedEvent(Object source, String conceptName, String newConceptName, String relationName, String newRelationName, int eventType) {
		super(source);
		this.eventType = eventType;
		this.conceptName = conceptName;
		this.newConceptName = newConceptName;
		this.relationName = relationName;
		this.newRelationName = newRelationName;
	}	
	
	public DataModelChangedEvent(Object source, int eventType) {
		super(source);
		this.eventType = eventType;
	}
	
	/**
	 * With no type given the event defaults to STRUCTCHANGED.
	 */
	public DataModelChangedEvent(Object source) {
		super(source);
		this.eventType = STRUCTCHANGED;
	}
	
	public int getEventType() {
        return eventType;
    }
	
	public void setEventType(int eventType) {
        this.eventType = eventType;
    }
	
	public String getConceptName() {
		return conceptName;
	}
	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}
	public String getRelationName() {
		return relationName;
	}
	public void setRelationName(String relationName) {
		this.relationName = relationName;
	}
	public String getNewRelationName() {
		return newRelationName;
	}
	public void setNewRelationName(String newRelationName) {
		this.newRelationName = newRelationName;
	}
	public String getNewConceptName() {
		return newConceptName;
	}
	public void setNewConceptName(String newConceptName) {
		this.newConceptName = newConceptName;
	}
	public int getPosition() {
		return position;
	}
	
	/**
	 * Sets the same offset field that getPosition returns.
	 */
	public void setLine(int position) {
		this.position = position;
	}
	
	
	
	
}
