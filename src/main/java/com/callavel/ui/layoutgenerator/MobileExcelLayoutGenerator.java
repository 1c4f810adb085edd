/*
 * Builds an XUI view that holds one control per relation entry plus a layout element of type excel
 * pointing at a template spreadsheet. Before the view is built, the entries are grouped into a
 * DataSet tree with one group record per row of columnCount entries. That tree and the file path
 * are then handed to LayoutEngine.run. The constructors take the data id and relation list from
 * the first map entry, and each setter clears the cached document on change, so generate() must
 * run again before getResult().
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

public class MobileExcelLayoutGenerator {

	// 数据模型XUI模型
	private XuiDataModel dataModel;

	// 当前主数据ID
	private String dataId = "";

	// 数据对应关系
	private List<String[]> relationList = new ArrayList<String[]>();

	// 列数
	private int columnCount = 1;

	// 是否显示标签
	private boolean showLabel = true;

	// 模板XLS
	private String xlsFile = "";

	// 存放结果document
	Document document = null;

	public MobileExcelLayoutGenerator(XuiDataModel dataModel, Map<String, List<String[]>> dataRelations) {
		super();
		this.dataModel = dataModel;

		if (dataRelations.size() > 0) {
			dataId = dataRelations.keySet().iterator().next();
			// Other map entries are ignored, and an empty map keeps the empty id and list.
			relationList = dataRelations.get(dataId);
		}
	}

	public MobileExcelLayoutGenerator(XuiDataModel dataModel, Map<String, List<String[]>> dataRelations, String xlsFile) {
		this(dataModel, dataRelations);

		this.setXlsFile(xlsFile);
	}

	public MobileExcelLayoutGenerator(XuiDataModel dataModel, Map<String, List<String[]>> dataRelations, String xlsFile, int columnCount) {
		this(dataModel, dataRelations, xlsFile);

		this.setColumnCount(columnCount);
	}

	public MobileExcelLayoutGenerator(XuiDataModel dataModel, Map<String, List<String[]>> dataRelations, String xlsFile, int columnCount,
			boolean showLabel) {
		this(dataModel, dataRelations, xlsFile, columnCount);

		this.setShowLabel(showLabel);
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		if (dataId != null && this.dataId.equals(dataId) == false) {
			this.dataId = dataId;
			document = null;
		}
	}

	public List<String[]> getRelationList() {
		return relationList;
	}

	public void setRelationList(List<String[]> relationList) {
		if (relationList != null && this.relationList.equals(relationList) == false) {
			this.relationList = relationList;
			document = null;
		}
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int columnCount) {
		if (this.columnCount != columnCount) {
			this.columnCount = columnCount;
			document = null;
		}
	}

	public boolean getShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		if (this.showLabel != showLabel) {
			this.showLabel = showLabel;
			document = null;
		}
	}

	public String getXlsFile() {
		return xlsFile;
	}

	public void setXlsFile(String xlsFile) {
		// A null or equal path is ignored, and a new path drops the cached document because the
		// layout element references it.
		if (xlsFile != null && this.xlsFile.equals(xlsFile) == false) {
			this.xlsFile = xlsFile;
			document = null;
		}
	}

	public boolean generate() {
		try {
			if (relationList.size() > 0) {
				DataSet dataSet = new DataSet();
				dataSet.setFireDataChangedEvent(false);
				dataSet.setDisplayStyle(1);
				// The same three columns (label, type, controlPath) are added once per layout
				// column, so two columns add six. Only the label column is set up as the editable
				// tree column.
				for (int k = 0; k < columnCount; k++) {
					DataColumn dataColumn = dataSet.addColumn("label", "label", "string");
					dataColumn.setEditor("TextCellEditor");
					dataColumn.setTreeColumn(true);
					dataColumn.setLength(120);
					dataSet.addColumn("type", "type", "string");
					dataColumn = dataSet.addColumn("controlPath", "controlPath", "string");
					dataColumn.setLength(200);
				}
				document = DocumentHelper.createDocument();
				Element viewEle = DocumentHelper.createElement(new QName("view", LayoutGenerator.NS_XUI));
				DataRecord groupRec = null;
				for (int i = 0; i < relationList.size(); i++) {
					String[] relation = relationList.get(i);
					// 创建控件
					Element controlEle = MobileLayoutGenerator.createXformsControl(dataModel, dataId, relation[0], relation[4], true);
					// The control id here is the data column name at index 0, not index 1 as in
					// the absolute generator, and it is not checked against ids already in the
					// model.
					controlEle.addAttribute(new QName("id"), relation[0]);
					viewEle.add(controlEle);

					if (null == groupRec) {
						// A new group record opens each row, and its label embeds the index of
						// that row's first entry. With 2 columns, the rows carry indexes 0, 2, 4.
						groupRec = dataSet.addRecord(new Object[] { "第" + String.valueOf(i) + "行", "rowNumber" });
					}
					// Each entry becomes a child of the current row, with its label text, type
					// "input" and a path such as "#c{name}" for data column "name".
					new DataRecord(new Object[] { relation[2], "input", "#c{" + relation[0] + "}" }, groupRec);

					// 单行满足列数需要换行
					if ((i + 1) % columnCount == 0) {
						groupRec = null;
					}
				}

				// The engine runs only after every record is added, so it receives the complete
				// row tree together with the template path.
				new LayoutEngine().run(dataSet, xlsFile);

				// 创建layout元素
				Element layoutEle = DocumentHelper.createElement(new QName("layout", LayoutGenerator.NS_XUI));
				layoutEle.addAttribute(new QName("type"), "excel");
				layoutEle.addAttribute(new QName("src"), this.xlsFile);
				viewEle.add(layoutEle);

				document.add(viewEle);
			}

			// Also true when the relation list is empty, and the earlier document is then kept.
			return true;
		} catch (Exception e) {
			// Failures from any step, including the layout engine, are silently reported as false.
			return false;
		}
	}

	public Element getResult() {
		if (document != null) {
			return document.getRootElement();
		} else {
			return null;
		}
	}
}
