/*
 * Static helpers for DataSet and DataRecord trees: adding preconfigured columns, building a
 * slash-separated path string from a record up through its ancestors, and searching a record
 * subtree by field value. Both path methods share collectPath, and both searches recurse
 * depth-first through child lists.
 */
package com.callavel.studio.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DSUtil {

	public static final String SELECTED = "selected";

	public static DataColumn createColumn(DataSet ds, String fieldName,
			String header, String dataType, boolean searchField, boolean sort,
			int length) {
		DataColumn col = ds.addColumn(fieldName, header, dataType);
		col.setSearchField(searchField);
		col.setSort(sort);
		col.setLength(length);
		return col;
	}

	public static DataColumn createSelectedColumn(DataSet ds) {
		DataColumn col = ds.addColumn(SELECTED,"选择","bool");
		col.setLength(40);
		col.setShowText(false);
		return col;
	}

	public static String getPath(DataRecord r) {
		List<String> list = new ArrayList<String>();
		collectPath(r, list);
		String tmpPath = "";
		// The list holds the record's label first and its ancestors after it, so prepending each
		// entry gives root-first order: [leaf, parent] becomes "parent/leaf/".
		for (String text : list) {
			tmpPath = text + "/" + tmpPath;
		}
		// Drops the trailing slash; collectPath always adds at least one entry, so the string is
		// never empty here.
		tmpPath = tmpPath.substring(0, tmpPath.length() - 1);
		if (!tmpPath.startsWith("model:")) {
			tmpPath = "model:main/" + tmpPath;
		}
		return tmpPath;
	}
	
	
	public static String getPathForJs(DataRecord r) {
		List<String> list = new ArrayList<String>();
		collectPath(r, list);
		String tmpPath = "";
		for (String text : list) {
			tmpPath = text + "/" + tmpPath;
		}
		
		//去掉路径中的第二段
		if (tmpPath.split("/").length > 2) {
			
			int first = tmpPath.indexOf("/");
			int second = tmpPath.indexOf("/",first+1);
			
			tmpPath =  tmpPath.substring(0, first) + tmpPath.substring(second);
		}
		
		
		tmpPath = tmpPath.substring(0, tmpPath.length() - 1);
		if (!tmpPath.startsWith("model:")) {
			tmpPath = "model:main/" + tmpPath;
		}
		return tmpPath;
	}

	/**
	 * A parent whose asPath is the string "false" ends the walk, leaving it and everything above
	 * it out of the path.
	 */
	private static void collectPath(DataRecord r, List<String> list) {
		String name = (String) r.getString("name");
		if (name == null || name.equals("")) {
			name = (String) r.getString("text");
		}
		list.add(name);
		DataRecord parentRecord = r.getParent();
		if (parentRecord != null) {
			if (!"false".equals(parentRecord.getString("asPath"))) {
				collectPath(parentRecord, list);
			}
		}
	}

	/**
	 * With fuzzy set, a match means the value starts with the given text; a matching record is
	 * added without searching its children.
	 */
	public static void findDataRecord(List list, DataRecord root, String field,
			String value, boolean fuzzy) {
		Object tmpObj = root.getValue(field);
		String tmpValue = tmpObj == null ? null : tmpObj.toString();
		if (fuzzy) {
			if (tmpValue != null && tmpValue.startsWith(value)) {
				list.add(root);
				return;
			}
		} else {
			if (tmpValue != null && tmpValue.equals(value)) {
				list.add(root);
				return;
			}
		}

		for (Iterator iter = root.getChildList().iterator(); iter.hasNext();) {
			DataRecord element = (DataRecord) iter.next();
			findDataRecord(list, element, field, value, fuzzy);
		}
	}

	public static DataRecord findSingleDataRecord(DataRecord root,
			String field, String value) {
		// String.valueOf turns a missing value into "null", so passing "null" matches records
		// without the field.
		String tmpValue = String.valueOf(root.getValue(field));
		if ((tmpValue).equals(value)) {
			return root;
		} else {
			for (Iterator iter = root.getChildList().iterator(); iter.hasNext();) {
				DataRecord element = (DataRecord) iter.next();
				DataRecord r = findSingleDataRecord(element, field, value);
				if (r != null) {
					return r;
				}
			}
			return null;
		}
	}
}
