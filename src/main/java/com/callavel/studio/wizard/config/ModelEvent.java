/*
 * Event object carrying an integer type code and, optionally, new and old name strings; listeners
 * read the code through getEventType.
 */
package com.callavel.studio.wizard.config;

import java.util.EventObject;

public class ModelEvent extends EventObject {
	private int eventType;

	/**
	 * The codes run from 1 to 5 and are static but not final.
	 */
	public static int MODEL_CHANGED = 1;
	
	public static int D2O_DS_CHANGED = 2;
	
	public static int D2O_TABLES_CHANGED = 3;
	
	public static int D2O_CONCEPTS_CHANGED = 4;
	
	public static int D2O_RELATIONS_CHANGED = 5;

	/**
	 * Both names default to the empty string unless the four-argument constructor passes other
	 * values.
	 */
	private String newDsName = "";
	
	private String oldDsName = "";
	
	/**
	 * Leaves eventType at 0, which matches none of the codes above.
	 */
	public ModelEvent(java.lang.Object source) {
		super(source);
	}
	
	public ModelEvent(java.lang.Object source, int eventType){
		super(source);
		this.eventType=eventType;
	}
	
	public ModelEvent(java.lang.Object source, int eventType, String newDsName, String oldDsName){
		super(source);
		this.eventType=eventType;
		this.newDsName=newDsName;
		this.oldDsName=oldDsName;
	}

	public int getEventType() {
		return this.eventType;
	}
	
	public String getNewDsName() {
		return newDsName;
	}

	public void setNewDsName(String newDsName) {
		this.newDsName = newDsName;
	}

	public String getOldDsName() {
		return oldDsName;
	}

	public void setOldDsName(String oldDsName) {
		this.oldDsName = oldDsName;
	}

}
