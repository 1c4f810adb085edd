/*
 * Keeps a table or tree of DataRecords under a list of DataColumns, together with a selection and
 * change listeners. Records enter through addRecord, which gives each one a cell per current
 * column and then notifies listeners; value changes come back from DataRecord.setValue through
 * fireChanged. When built with row index columns, frowIndex and rowIndex come first, and the add,
 * insert and remove methods keep rowIndex numbered from 1 in list order. suspendEvent stops all
 * notifications until resumeEvents is called.
 */
package com.callavel.studio.data;

import com.callavel.studio.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSet {
	public static final int DISPLAY_STYLE_TREE = 1;
	public static final int DISPLAY_STYLE_TABLE = 2;
	private List<DataColumn> columns = new ArrayList<DataColumn>();
	private List<DataRecord> records = new ArrayList<DataRecord>();
	private List<DataRecord> selectedRecords = new ArrayList<DataRecord>();
	private List<DataRecord> unSelectedRecords = new ArrayList<DataRecord>();
	private List<DataSetChangedListener> listeners = new ArrayList<DataSetChangedListener>();
	private int displayStyle = DISPLAY_STYLE_TABLE;
	private DataRecord currentModifyRecord;//当前值变更后的Record;
	
	/**设置了名为rowIndex和frowIndex的两个列*/
	private boolean hasRowIndex;
	
	public static final String ROW_INDEX_NAME="rowIndex";
	public static final String ROW_INDEX_FNAME="frowIndex";
	
	private boolean eventSuspended = false;
	
	public DataSet(){
		
	}
	/**
	 *  增加序号列
	 * @param hasRowIndex
	 */
	public DataSet(boolean hasRowIndex){
		// The hidden column must be added before the visible one, because
		// DataRecord.setValue(Object[]) writes the fixed values into cells 0 and 1 by position. A
		// width of 0 keeps frowIndex out of sight while its visible flag stays true.
		this.hasRowIndex = hasRowIndex;
		if(hasRowIndex){
			//隐藏的行号列
			DataColumn frowIndex = new DataColumn();
			frowIndex.setFieldName(ROW_INDEX_FNAME);
			frowIndex.setHeader("");
			frowIndex.setDataType("int");
			frowIndex.setLength(0);
			this.columns.add(frowIndex);
			
			DataColumn rowIndex = new DataColumn();
			rowIndex.setFieldName(ROW_INDEX_NAME);
			rowIndex.setHeader("!");
			rowIndex.setDataType("int");
			rowIndex.setLength(30);
			this.columns.add(rowIndex);
		}
	}
	
	/**
	 * Each record goes through DataRecord.toMap, so only non-blank String, Boolean and Integer
	 * values appear in the output; JSONUtil serializes the resulting list of maps.
	 */
	public String toJsonString()  {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		 for(DataRecord r: records){
			 Map<String, Object> map = r.toMap();
			 list.add(map);
		 }
 		return JSONUtil.serialize(list);
 	}

 
	public boolean isHasRowIndex() {
		return hasRowIndex;
	}
	public DataRecord getCurrentModifyRecord() {
		return currentModifyRecord;
	}
	public void setCurrentModifyRecord(DataRecord currentModifyRecord) {
		this.currentModifyRecord = currentModifyRecord;
	}
	boolean fireDataChangedEvent = true;
	
	public boolean isFireDataChangedEvent() {
		return fireDataChangedEvent;
	}
	public int getVisibleColCount(){
		int count=0;
		for(DataColumn col:columns){
			if(col.isVisible()){
				count++;
			}
		}
		return count;
	}
	
	public int  indexOfRecord(DataRecord r){
		return records.indexOf(r);
	}

	public void filt(String fieldName, String value){
		for(int i=0; i< records.size(); i++){
			DataRecord r = (DataRecord)records.get(i);
			if(value.equals(r.getString(fieldName))){
			}
		}
	}
	/**
	 * Renumbers every remaining record from 1, and creates a rowIndex cell on demand if none
	 * exists. Neither the removal nor the renumbering fires events, because DataRecord.setValue
	 * skips row index fields.
	 */
	public void remove(DataRecord row) {
		records.remove(row);
		//重新排序
		int size = records.size();
		for(int i=0;i<size;i++){
			DataRecord record = this.records.get(i);
			record.setValue(ROW_INDEX_NAME, i+1);
 		}
	}
		


	
	
	public void removeAll(){
		this.records.clear();
		this.fireChanged(new DataSetChangedEvent(this, 6));
	}
	
	public void removeByCondition(String fieldName, List<String> include,
			List<String> exclude) {
		List<DataRecord> records2 = new ArrayList<DataRecord>();
		List<DataRecord> records = this.getData();
		for (int i = 0; i < records.size(); i++) {
			DataRecord r = (DataRecord) records.get(i);

			String value = r.getString(fieldName);
			if (exclude != null && exclude.size() > 0) {
				if (exclude.contains(value)) {
					continue;
				}
			}
			if (include == null || include.size() == 0) {
				records.remove(i);
 				i--;
				records2.add(r);
			} else {
				if (include.contains(value)) {
					records.remove(i);
				 
					i--;
					records2.add(r);
				}
			}
		}
		this.setData(records2);
	}
	
	public void setValueByCondition(String fieldName, Object v,
			String conditionKey, List<String> values) {
		List<DataRecord> records = this.getData();
		for (int i = 0; i < records.size(); i++) {
			DataRecord r = (DataRecord) records.get(i);

			String value = r.getString(conditionKey);
			if (values != null && values.size() > 0) {
				if (values.contains(value)) {
					r.setValue(fieldName, v);
				}
			}
		}
	}
	
	/**
	 * A record matches only when v is a String with the same text as the stored value, since the
	 * stored value's text is compared with equals(v). Returns the first matching index, or -1.
	 */
	public int findRecord(String fieldName, Object v) {
		for (int j = 0; j < records.size(); j++) {
			Object tmpV = records.get(j).getValue(fieldName);
			if (tmpV != null && tmpV.toString().equals(v)) {
				return j;
			}
		}
		return -1;
	}
	
	/**
	 * With deep set, each top-level record is checked first, then only its direct children, before
	 * moving to the next record.
	 */
	public DataRecord findRecord(String fieldName, Object v, boolean deep) {
		for (int j = 0; j < records.size(); j++) {
			DataRecord r=records.get(j);
			Object tmpV = r.getValue(fieldName);
			if (tmpV != null && tmpV.toString().equals(v)) {
				return r;
			}
			
			if(deep){
				DataRecord child=r.findChild(fieldName, v);
				if(child!=null){
					return child;
				}
			}
		}
		return null;
	}

	public void setFireDataChangedEvent(boolean fireDataChangedEvent) {
		this.fireDataChangedEvent = fireDataChangedEvent;
	}
	public int getDisplayStyle() {
		return displayStyle;
	}
	public void setDisplayStyle(int displayStyle) {
		this.displayStyle = displayStyle;
	}
	/**
	 * Each existing record gets a cell for the new field: setValue creates a cell holding "" on
	 * lookup, then returns early because the value is unchanged, so no events fire. The other
	 * overloads add no cells; records get the cell later, when it is first read.
	 */
	public DataColumn addColumn(String fieldName) {
		DataColumn dc = new DataColumn();
		dc.setFieldName(fieldName);
		dc.setHeader("");
		columns.add(dc);
		
		//给每个记录行都增加一个空数据单元格
		for (int i = 0; i < records.size(); i++) {
			this.setValue(i, fieldName, "");
		}
		return dc;
	}

	public DataColumn addColumn(String fieldName,String header) {
		DataColumn dc = new DataColumn();
		dc.setFieldName(fieldName);
		dc.setHeader(header);
		columns.add(dc);
		return dc;
	}

	public DataColumn addColumn(String fieldName,String header,String dataType) {
		DataColumn dc = new DataColumn();
		dc.setFieldName(fieldName);
		dc.setHeader(header);
		dc.setDataType(dataType);
		columns.add(dc);
		return dc;
	}

	public void deleteColumn(int colIndex) {
		columns.remove(colIndex);
	}

	/**
	 * Returns the first column with the name, or null; every column must have a non-null field
	 * name.
	 */
	public DataColumn getDataColumn(String name) {
		for (DataColumn dc : columns) {
			if (dc.getFieldName().equals(name)) {
				return dc;
			}
		}
		return null;
	}

	public void addDataSetChangedListener(DataSetChangedListener listener) {
		listeners.add(listener);
	}

	public void removeDataSetChangedListener(DataSetChangedListener listener) {
		listeners.remove(listener);
	}

	public void removeAllListener() {
		listeners.clear();
	}

	/**
	 * 触发数据变更事件
	 * 
	 */
	public void fireChanged(DataSetChangedEvent event) {
		// Nothing is sent while events are suspended, and events of type 2 are also dropped while
		// fireDataChangedEvent is false. Listeners are called in the order they were added, on the
		// caller's thread.
		if (eventSuspended)
			return;
		if ((event.getEventType() == 2)
				&& !this.fireDataChangedEvent)
			return;
		for (DataSetChangedListener listener : listeners) {

			listener.dataSetChanged(event);

		}
	}

	public DataColumn getDataColumn(int col) {
		return columns.get(col);
	}

	public List<String> getSearchFieldNames() {
		List<String> l = new ArrayList<String>();
		for (DataColumn dc : columns) {
			if (dc.isSearchField()) {
				l.add(dc.getFieldName());
			}
		}
		return l;
	}
	
	public String getTreeColumnName() {
		for (DataColumn dc : columns) {
			if (dc.isTreeColumn()) {
				return dc.getFieldName();
			}
		}
		return null;
	}
	
	public List<DataColumn> getDataColumns() {
		return columns;
	}

	public List<DataRecord> getDataRecords() {
		return records;
	}
	
	public DataRecord getDataRecord(int idx) {
		return records.get(idx);
	}
	
	public Object getValue(int nRow, String fieldName) {

		DataRecord r = records.get(nRow);
		return r.getValue(fieldName);
	}

	public void setValue(int nRow, String fieldName, Object value) {
		DataRecord r = records.get(nRow);
		r.setValue(fieldName, value);
	}
	
	public String  getString(int nRow, String fieldName) {
		Object o=getValue(nRow,fieldName);
		return o==null? "":o.toString();
	}

	public boolean getBoolean(int nRow, String fieldName){
		Object o=getValue(nRow,fieldName);
		return o==null? false:Boolean.valueOf(o.toString());
	}
	
	public List<DataRecord> getData() {
		return records;
	}
	public void setData(List<DataRecord> records) {
		 this.records = records;
	}

	 
	public void suspendEvent() {
		this.eventSuspended = true;
	}

	public void resumeEvents() {
		this.eventSuspended = false;
	}

	/**
	 * The record is added to the list before numbering, so its rowIndex equals the new record
	 * count. These two writes fire no events; only the final type 1 event reports the addition.
	 */
	public DataRecord addRecord() {
		DataRecord r = new DataRecord();
		r.setDataset(this);
		for (DataColumn dc : columns) {
			r.addDataCell(dc.getFieldName(), "");
		}
		records.add(r);
		
		if(hasRowIndex){
			r.setValue(ROW_INDEX_NAME, getData().size());
			r.setValue(ROW_INDEX_FNAME, 0);
		}
		fireChanged(new DataSetChangedEvent(this, r, 1));
		return r;
	}
	
	
 
	/**
	 * Row index cells are filled by DataRecord.setValue(Object[]), so values must hold only the
	 * remaining columns, in column order.
	 */
	public DataRecord addRecord(Object[] values) {
		DataRecord r = new DataRecord();
		r.setDataset(this);
		for (DataColumn dc : columns) {
			r.addDataCell(dc.getFieldName(), "");
		}
		records.add(r);
		r.setValue(values);
		fireChanged(new DataSetChangedEvent(this, r, 1));
		return r;
	}
	
	public DataRecord addRecord(int pos,Object[] values) {
		DataRecord r = new DataRecord();
		r.setDataset(this);
		for (DataColumn dc : columns) {
			r.addDataCell(dc.getFieldName(), "");
		}
		records.add(pos,r);
		r.setValue(values);
		fireChanged(new DataSetChangedEvent(this, r, 1));
		return r;
	}
	
	
	/**
	 * New cells start as null rather than "", and are appended after any cells the record already
	 * has.
	 */
	public void addRecord(DataRecord r) {
		r.setDataset(this);
		//为记录添加所有列的数据单元格
		for (DataColumn dc : columns) {
			r.addDataCell(dc.getFieldName(), null);
		}
		records.add(r);
		if(hasRowIndex){
			r.setValue(ROW_INDEX_NAME, records.size());
			r.setValue(ROW_INDEX_FNAME, 0);
		}
		fireChanged(new DataSetChangedEvent(this, r, 1));
	}

	/**
	 * Fires a type 3 event; the row numbers of later records are not updated.
	 */
	public void deleteRecord(DataRecord nRow) {
		records.remove(nRow);
		fireChanged(new DataSetChangedEvent(this, nRow, 3));
	}
 
	/**
	 * 返回被选择的记录
	 * 
	 * @return
	 */
	public List<DataRecord> getSelectedRecord() {
		return this.selectedRecords;
	}

	public DataRecord getFirstSelectedRecord(){
		if(selectedRecords.size()>0){
			return selectedRecords.get(0);
		}
		return null;
	}
	/**
	 * 设置哪些记录是选中的，并触发fireChanged事件
	 */
	public void setSelectedRecord(List<DataRecord> selectedRecords) {
		// The given list itself is kept as the selection and is sent with a type 5 event.
		this.selectedRecords = selectedRecords;
		fireChanged(new DataSetChangedEvent(this, this.selectedRecords, 5));
	}
	/**
	 * 返回未被选中的记录
	 * @return
	 */
	public  List<DataRecord> getUnSelectedRecord(){
	   // Returns the same list object on every call, cleared and refilled with the records not in
	   // the selection. A list kept from an earlier call therefore changes too.
	   collectUnselectedRecords();
	   return unSelectedRecords;
	}
	private void collectUnselectedRecords() {
		unSelectedRecords.clear();
		for (DataRecord r : records) {
			if(!selectedRecords.contains(r)){
				unSelectedRecords.add(r);
			}
		}

	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (DataRecord r : records) {
			buf.append(r.toString());
		}
		return buf.toString();
	}
 	
	/**
	 * Only unique or required columns are scanned, in column order, and the first failure is
	 * returned. Values are compared as text, so null counts as empty. Example: two records holding
	 * "A" in a unique column named code give "code列不能重复". If no check fails, the result is null.
	 */
	public String validate(){
		for(DataColumn column : this.columns){
			List<DataRecord> records = this.getData();
			Set<String> record = new HashSet<String>();
			if(column.isUnique() || column.isRequired()){
				for(DataRecord recordItem : records){
					String fieldName = column.getFieldName();
					String item = recordItem.getString(fieldName);
					if(column.isRequired() && item.equals("")){//必填项判断
						return column.getFieldName()+"列不能为空";
					}
					if(column.isUnique()){
						if(record.contains(item))//唯一性判断
							return column.getFieldName()+"列不能重复";
						else
							record.add(item);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Only records from nRow onward are renumbered. Example: removing index 1 of five records
	 * gives the records now at 1..3 the numbers 2..4.
	 */
	public void removeRecord(int nRow) {
		records.remove(nRow);
		int size = records.size();
		for(int i=nRow; i<size; i++){
			DataRecord record = this.records.get(i);
			record.setValue(ROW_INDEX_NAME, i+1);
 		}
	}
	/**
	 * The new record gets nRow+1 and every later record moves up by one, with no event fired.
	 * Example: inserting at 0 ahead of two records numbers them 1, 2, 3.
	 */
	public void addRecord(int nRow, DataRecord r){
		r.setDataset(this);
		//为记录添加所有列的数据单元格
		for (DataColumn dc : columns) {
			r.addDataCell(dc.getFieldName(), null);
		}
		r.setValue(ROW_INDEX_NAME, nRow+1);
		records.add(nRow, r);
		//重新排序
		int size = records.size();
		for(int i=nRow+1;i<size;i++){
			DataRecord record = this.records.get(i);
			record.setValue(ROW_INDEX_NAME, i+1);
 		}
 	}
	public void dispose(){
		
	}

}
