package com.callavel.studio.data;

import java.util.EventObject;
import java.util.List;

public class DataSetChangedEvent extends EventObject {

	/* record变动类型 */
	private int eventType = 0;

	/* 变动记录原始值 */
	private Object oldValue;

	/* 变动字段的新值 */
	private Object newValue;

	/* 变动字段的名称 */
	private String fieldName;

	/* 变动的记录 */
	private DataRecord datarecord;

	/* 变动后选择的记录集合 */
	private List selection;

	public static final int ADD = 1;

	public static final int DATACHANGED = 2;

	public static final int REMOVED = 3;

	public static final int STRUCTCHANGED = 4;

	public static final int SELECTIONCHANGED = 5;

	public static final int REMOVEALL = 6;

	public DataSetChangedEvent(Object source, DataRecord datarecord,
			String fieldName, Object oldValue, Object newValue) {
		super(source);
		this.datarecord = datarecord;
		this.fieldName = fieldName;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.eventType = DATACHANGED;
	}

	public DataSetChangedEvent(Object source, DataRecord datarecord,
			int _eventType) {
		super(source);
		this.datarecord = datarecord;
		this.eventType = _eventType;
	}

	public DataSetChangedEvent(Object source, List _selection, int _eventType) {
		super(source);
		this.selection = _selection;
		this.eventType = _eventType;
	}

	public DataSetChangedEvent(Object source, int _eventType) {
		super(source);
		this.eventType = _eventType;
	}

	/** Gets variation type for Record. */
	public int getEventType() {
		return this.eventType;
	}

	/**
	 * Sets variation type for Record.
	 * 
	 * @param newEventType
	 */
	public void setEventType(int newEventType) {
		this.eventType = newEventType;
	}

	/**
	 * Gets oldValue
	 * 
	 * @return Returns a Object
	 */
	public Object getOldValue() {
		return oldValue;
	}

	/**
	 * Sets oldValue
	 * 
	 * @param newOldValue
	 *            The oldValue to set.
	 */
	public void setOldValue(Object newOldValue) {
		this.oldValue = newOldValue;
	}

	/**
	 * Gets newValue
	 * 
	 * @return Returns a Object
	 */
	public Object getNewValue() {
		return newValue;
	}

	/**
	 * Sets newValue
	 * 
	 * @param newNewValue
	 */
	public void setNewValue(Object newNewValue) {
		this.newValue = newNewValue;
	}

	/**
	 * Gets fieldName
	 * 
	 * @return Returns a String
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Sets fieldName
	 * 
	 * @param newFieldName
	 *            The fieldName to set.
	 */
	public void setFieldName(String newFieldName) {
		this.fieldName = newFieldName;
	}

	/**
	 * Gets datarecord
	 * 
	 * @return Returns a DataRecord
	 */
	public DataRecord getDatarecord() {
		return datarecord;
	}

	/**
	 * Sets datarecord
	 * 
	 * @param newDatarecord
	 *            The datarecord to set.
	 */
	public void setDatarecord(DataRecord newDatarecord) {
		this.datarecord = newDatarecord;
	}

	/**
	 * Gets selection
	 * 
	 * @return Returns a List
	 */
	public List getSelection() {
		return selection;
	}

	/**
	 * Sets selection
	 * 
	 * @param newSelection
	 *            The selection to set.
	 */
	public void setSelection(List newSelection) {
		this.selection = newSelection;
	}
}
