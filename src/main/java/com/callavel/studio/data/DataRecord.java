/*
 * Holds one row of a DataSet as a list of name/value cells, with links to a parent and child
 * records, a display color and free-form user data. DataSet and addChild create one cell per
 * column in column order, and the positional setValue(Object[]) depends on that order. Named
 * writes go through setValue, which skips unchanged values and reports the rest to the owning
 * DataSet. The dataset must therefore be set before any value is written.
 */
package com.callavel.studio.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataRecord {

	public static String F_DISPLAYCOLOR="displayColor";
	List<NameValuePair> cells = new ArrayList<NameValuePair>();
	DataSet dataset;
	List<DataRecord> childList = new ArrayList<DataRecord>();
	int[] displayColor;
	DataRecord parent;
	boolean visible=true;
	boolean match=false;
	//是否总是显示出它的孩子节点
	boolean alwaysDisplayChild=false;
	
	public boolean isMatch() {
		return match;
	}
		
  public void setMatch(boolean match) {
		this.match = match;
	}
	
  private Map<String, Object> userData = new HashMap<String, Object>();

	public boolean isVisible() {
		return visible;
	}

	 
	/**
	 * Showing a record also shows every ancestor, through recursion up the parent chain; hiding
	 * affects only this record.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if(this.visible){//父结点也要显示
			DataRecord parent=null;
			parent = this.getParent();
			if(parent!=null){
				parent.setVisible(true);
			}
		}
	}
	
	
	
	public Boolean isAlwaysDisplayChild() {
		return alwaysDisplayChild;
	}

	/**
	 * Only String, Boolean and Integer values with non-blank text are copied. Null, blank text and
	 * any other type, such as Long, are left out of the map.
	 */
	public Map<String, Object> toMap(){
    	Map<String, Object> tMap = new HashMap<String, Object>();
    	Object cellValue;
    	for (NameValuePair cell : cells) {
    		cellValue = cell.getValue();
    		if((cellValue instanceof String || cellValue instanceof Boolean || cellValue instanceof Integer) && cellValue!=null && !cellValue.toString().trim().equals(""))
    			tMap.put(cell.getName(),  cell.getValue());
    	}
    	return tMap;
    }


	public DataRecord() {
 
	}

	public DataRecord findChild(String key, Object value) {
		return findChild(key, value, false);
	}

	/**
	 * Only direct children are searched, comparing the text of each child's value with
	 * String.valueOf(v). A null v therefore matches the text "null", and the first match wins.
	 */
	public DataRecord findChild(String key, Object v, boolean ignoreCase) {
		for (DataRecord r : childList) {
			Object tmpV = r.getValue(key);
			if (tmpV != null) {
				if (ignoreCase) {
					if (tmpV.toString().equalsIgnoreCase(String.valueOf(v))) {
						return r;
					}
				} else {
					if (tmpV.toString().equals(String.valueOf(v))) {
						return r;
					}
				}
			}
		}
		return null;
	}

	
	public void setAlwaysDisplayChild(Boolean alwaysDisplayChild) {
		this.alwaysDisplayChild = alwaysDisplayChild;
	}

	/**
	 * The field must name a column of the dataset. "!=" is tested before "==", and values are
	 * compared as text. Example: with "state==0", a record whose state is 0 gives false and any
	 * other gives true; with "state!=0", only state 0 gives true.
	 */
	public boolean canFilt(String fieldName) {

		DataColumn dc = this.dataset.getDataColumn(fieldName);
		String condition = dc.getDisenableFilterCondition();

		// 自定义条件过滤不需要的Record
		if (condition != null && !condition.equals("")) {
			int index = condition.indexOf("!=");
			if (index != -1) {
				String fName = condition.substring(0, index).trim();
				String fValue = condition.substring(index + 2).trim();
				if (!String.valueOf(this.getValue(fName)).equals(fValue)) {
					return false;
				}
			} else {

				index = condition.indexOf("==");
				if (index != -1) {
					String fName = condition.substring(0, index).trim();
					String fValue = condition.substring(index + 2).trim();
					if (String.valueOf(this.getValue(fName)).equals(fValue)) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Attaching first gives this record the parent's dataset and a cell for each column, which the
	 * positional write below needs.
	 */
	public DataRecord(Object[] values, DataRecord parent) {
		parent.addChild(this);
		setValue(values);

	}

	public List<DataRecord> getChildList() {
		return childList;
	}

	public void setChildList(List<DataRecord> childList) {
		this.childList = childList;
	}

	public DataRecord getParent() {
		return parent;
	}

	public void setParent(DataRecord parent) {
		this.parent = parent;
	}

	public DataSet getDataset() {
		return dataset;
	}

	public void setDataset(DataSet dataset) {
		this.dataset = dataset;
	}

	/**
	 * This record must already belong to a dataset; each cell added to the child starts as null.
	 */
	public void addChild(DataRecord child) {
		child.setDataset(dataset);

		// 为子节点添加数据集所有列的数据单元格
		for (DataColumn dc : dataset.getDataColumns()) {
			child.addDataCell(dc.getFieldName(), null);
		}

		childList.add(child);
		child.setParent(this);
	}

	public void removeChild(DataRecord child) {
		childList.remove(child);
	}

	public NameValuePair addDataCell(String fieldName, Object v) {
		NameValuePair cell = new NameValuePair(fieldName, v);
		cells.add(cell);
		return cell;
	}

	/**
	 * An unknown name adds a cell holding "" and returns it, so reading an unknown field gives ""
	 * rather than null and grows the record. A null name gives null.
	 */
	public NameValuePair getDataCell(String fieldName) {
		if (fieldName == null) {
			return null;
		}
		for (NameValuePair c : cells) {
			if (c != null && c.getName() != null && c.getName().equals(fieldName)) {
				return c;
			}
		}
		// 当一个不存在的列需要值时,自动增加一个数据单元格
		return addDataCell(fieldName, "");
	}

	public void setValue(String fieldName, Object v) {
		setValue(fieldName,v,true);
	}
	/**
	 * The first check only matches an old String value with the same text, so old "5" and new
	 * Integer 5 count as unchanged. The second check catches both values being null. Events go out
	 * only when changed is true and the field is not a row index column.
	 */
	public void setValue(String fieldName, Object v,boolean changed) {
		Object oldV = this.getDataCell(fieldName).getValue();

		// 减少相同数值的数值变更处理
		if (v != null && v.toString().equals(oldV)) {
			return;
		}
		// 减少null数值的数值变更处理
		if (v == oldV) {
			return;
		}
		this.getDataCell(fieldName).setValue(v);
		if(changed){
			if(!fieldName.equals(DataSet.ROW_INDEX_NAME)&&!fieldName.equals(DataSet.ROW_INDEX_FNAME))//序号列不触发变更事件
				dataset.fireChanged(new DataSetChangedEvent(this, this, fieldName, oldV, v));
		}
	}

 
	/**
	 * Writes cells by position and fires no events. With row index columns, cell 0 gets 0, cell 1
	 * gets the dataset's record count, and value[i] goes to cell i+2. Callers add the record to
	 * the dataset first, so a third record gets 3.
	 */
	public DataRecord setValue(Object[] value) {
		if(this.getDataset().isHasRowIndex()){
			int rowIndex = this.getDataset().getData().size();
			cells.get(0).setValue(0);
			cells.get(1).setValue(rowIndex);
			for (int i = 0; i < value.length; i++) {
				cells.get(i + 2).setValue(value[i]);
			}
		}else{
			for (int i = 0; i < value.length; i++) {
				cells.get(i).setValue(value[i]);
			}
		}
		return this;
	}

	
	
	public Object getValue(String fieldName) {

		NameValuePair c = this.getDataCell(fieldName);

		if (c != null && c.getName() != null) {
			return this.getDataCell(fieldName).getValue();
		} else {
			return null;
		}

	}

	public String getString(String fieldName){
		Object o=getValue(fieldName);
		return o==null? "":o.toString();
	}

	public boolean getBoolean(String fieldName){
		Object o=getValue(fieldName);
		return o==null? false:Boolean.valueOf(o.toString());
	}

	
	public int[] getDisplayColor() {
		return displayColor;
	}

	/**
	 * 设置记录的显示颜色
	 */
	public void setDisplayColor(int[] color) {
		// The change is reported under the field name "displayColor", the same text as
		// F_DISPLAYCOLOR, with the old and new arrays.
		int[] oldColor = this.displayColor;
		this.displayColor = color;
		dataset.fireChanged(new DataSetChangedEvent(this, this, "displayColor", oldColor, this.displayColor));
	}
	
	public void setUserData(String key, Object data) {
		this.userData.put(key, data);
	}

	public Object getUserData(String key) {
		return this.userData.get(key);
	}
}
