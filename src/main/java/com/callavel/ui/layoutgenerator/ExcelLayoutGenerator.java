/*
 * Builds an XUI view whose layout points to a spreadsheet file generated from the relation
 * entries. generate creates one control per entry and, alongside them, a DataSet whose top-level
 * records each hold up to columnCount child records carrying label and control placeholders.
 * LayoutEngine writes that DataSet to xlsFile, and the view gets an excel-type layout element that
 * refers to the file. A static counter is appended to control ids so that each generation gives
 * new ids. Setters reset the cached result when a value changes.
 */
package com.callavel.ui.layoutgenerator;

import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.ui.excel.layout.LayoutEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class ExcelLayoutGenerator {
	private XuiDataModel model;
	private String dataId = "";
	private List<String[]> relationList = new ArrayList<String[]>();
	private int columnCount = 1;
	private boolean showLabel = true;
	private String xlsFile = "";
	/**
	 * Shared by all instances and raised once per generate with entries, so ids from different
	 * runs differ.
	 */
	private static int generationCount = 0;
	
	Document resultDocument = null;

	public ExcelLayoutGenerator(XuiDataModel model, Map<String, List<String[]>> dataRelation) {
		this.model = model;
		if (dataRelation.size() > 0) {
			dataId = (String) dataRelation.keySet().iterator().next();
			relationList = dataRelation.get(dataId);
		}
	}

	public ExcelLayoutGenerator(XuiDataModel model, Map<String, List<String[]>> dataRelation, String xlsFile) {
		this(model, dataRelation);
		setXlsFile(xlsFile);
	}

	public ExcelLayoutGenerator(XuiDataModel model, Map<String, List<String[]>> dataRelation, String xlsFile, int columnCount) {
		this(model, dataRelation, xlsFile);
		setColumnCount(columnCount);
	}

	public ExcelLayoutGenerator(XuiDataModel model, Map<String, List<String[]>> dataRelation, String xlsFile, int columnCount, boolean showLabel) {
		this(model, dataRelation, xlsFile, columnCount);
		setShowLabel(showLabel);
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		if (dataId != null && !this.dataId.equals(dataId)) {
			this.dataId = dataId;
			this.resultDocument = null;
		}
	}

	public List<String[]> getRelationList() {
		return relationList;
	}

	public void setRelationList(List<String[]> relationList) {
		if (relationList != null && !this.relationList.equals(relationList)) {
			this.relationList = relationList;
			this.resultDocument = null;
		}
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int columnCount) {
		if (this.columnCount != columnCount) {
			this.columnCount = columnCount;
			this.resultDocument = null;
		}
	}

	public boolean getShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		if (this.showLabel != showLabel) {
			this.showLabel = showLabel;
			this.resultDocument = null;
		}
	}
	
	public String getXlsFile() {
		return xlsFile;
	}

	public void setXlsFile(String xlsFile) {
		if (xlsFile != null && !this.xlsFile.equals(xlsFile)) {
			this.xlsFile = xlsFile;
			this.resultDocument = null;
		}
	}

	public boolean generate() {
		try {
			if (this.relationList.size() > 0) {
				generationCount++;
				DataSet d = new DataSet();
				d.setFireDataChangedEvent(false);
				d.setDisplayStyle(1);
				// Adds label, type and controlPath columns once per layout column. LayoutEngine
				// sizes the sheet from the data columns.
				for (int i = 0; i<this.columnCount; i++) {
					DataColumn dc = d.addColumn("label", "label", "string");
					dc.setEditor("TextCellEditor");
					dc.setTreeColumn(true);
					dc.setLength(120);
					d.addColumn("type", "type", "string");					
					d.addColumn("controlPath", "controlPath", "string").setLength(200);
				} 

				resultDocument = DocumentHelper.createDocument();
				Element view = DocumentHelper.createElement(new QName("view", LayoutGenerator.NS_XUI));
				DataRecord record = null;
				for (int i = 0; i < this.relationList.size(); i++) {
					String[] rel = this.relationList.get(i);
					// 生成控件
					Element control = LayoutGenerator.createXformsControl(model, dataId, rel[0], rel[4]);
					// The id is rel[0] followed by the run number; for example, run 3 turns name
					// into name3. The placeholders below reuse this id.
					control.addAttribute(new QName("id"), rel[0] + generationCount);
					view.add(control);
					if (record == null)
						record = d.addRecord(new Object[]{"第" + String.valueOf(i) + "行", "rowNumber"});
					// The constructor attaches the child to record, with values in column order.
					// Its input type makes LayoutEngine write a label cell and then a placeholder
					// cell.
					new DataRecord(new Object[]{"#l{" + rel[0] + generationCount + "}", "input", "#c{" + rel[0] + generationCount + "}"}, record);
					// After every columnCount entries, the next one opens a new record. Example:
					// columnCount 2 and 5 entries give rows holding 2, 2 and 1.
					if((i + 1) % this.columnCount == 0)
						record = null;
				}
				LayoutEngine excelLayout = new LayoutEngine();
				// A new engine loads the template again and writes to xlsFile. Any exception it
				// throws makes generate return false.
				excelLayout.run(d, this.xlsFile);
				
				Element layout = DocumentHelper.createElement(new QName("layout", LayoutGenerator.NS_XUI));
				layout.addAttribute(new QName("type"), "excel");
				layout.addAttribute(new QName("src"), this.xlsFile);
				view.add(layout);
				resultDocument.add(view);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public Element getResult() {
		if (resultDocument != null)
			return resultDocument.getRootElement();
		return null;
	}
	

	
}
